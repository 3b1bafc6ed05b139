/*
 * Frames a face area for the camera preview. init computes a small stroked box, centred
 * horizontally and ending at the screen's vertical centre, then reuses the same edge fields for a
 * wider box that shares the face box's top. onDraw strokes only the face box, but it shades around
 * the wider box, because by then the edge fields hold the wider box's values. Both rectangles are
 * fixed in init from the screen size in GlobarClass, so both getters can return them right after
 * construction.
 */
package com.peltezo.aisfbb.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.peltezo.aisfbb.GlobarClass;

public class OverlayViewFace extends View {


    /**
     * Wider box that shares the face box's top edge; set once in init.
     */
    private Rect frameOuter;

    /**
     * Inner rectangle that represent area in frame to be scanned
     */
    private Rect frameInner;

    private final Paint paintOuter;

    /**
     * Color of the frame
     */
    private final Paint paintInner;

    int deviceWidth,deviceHeight;

    /**
     * After init these fields hold the wider box, and onDraw's mask reads them.
     */
    private float RectLeft = 0;
    private float RectTop = 0;
    private float RectRight = 0;
    private float RectBottom = 0;




    public OverlayViewFace(Context context) {
        super(context);
        init(context);



        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor( Color.parseColor("#60000000"));

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);


        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor(Color.parseColor("#600000ff"));
        paintOuter.setStrokeWidth(3);

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor(Color.parseColor("#60000000"));

        paintOuter.setStrokeWidth(3);

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }


    private void init(Context c) {

        deviceWidth = GlobarClass.getScreenWidth();
        deviceHeight = GlobarClass.getScreenHeight();


        int midPointVertical =  deviceWidth/2;
        int midPointHorizontal =  deviceHeight/2;

        // The face box is 40% of the screen width, with a height of 62% of that width: 432x267 on
        // a 1080x1920 screen.
        int faceWidth       =  deviceWidth*40/100;
        int faceHeight      =  faceWidth*62/100;


        //get face
        RectLeft =   midPointVertical  - faceWidth/2;
        // The top sits 1.5 face heights above the centre, so the box's bottom lands on the centre.
        // In the example, 960-267 = 693, then 693-133 = 560, since the half-height is halved as an
        // integer.
        RectTop =    midPointHorizontal - faceHeight ;
        RectTop =    RectTop -(faceHeight/2) ;
        RectRight =   midPointVertical  + faceWidth/2;
        RectBottom =  midPointHorizontal ;

        frameInner = new Rect((int)RectLeft, (int)RectTop, (int)RectRight, (int)RectBottom);

        // This overwrites left, right and bottom for the wider box (54, 1026 and 1261 in the
        // example) but keeps the top at 560, so frameInner must be built before this step.
        int rectWidth       =  deviceWidth*90/100;
        int rectHeight      =  rectWidth*62/100;

        RectLeft =   midPointVertical  - rectWidth/2;
        RectRight =   midPointVertical  + rectWidth/2;
        RectBottom =  midPointHorizontal + rectHeight/2;


        // In the example this is (54,560) to (1026,1261), which contains the face box (324,560) to
        // (756,960).
        frameOuter = new Rect((int)RectLeft, (int)RectTop, (int)RectRight, (int)RectBottom);

    }



    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();


        // Drawing inner rectangle
        canvas.drawRect(frameInner, paintInner);

        Paint pathAreaPaint = new Paint();
        pathAreaPaint.setStyle(Paint.Style.FILL);
        pathAreaPaint.setColor(Color.parseColor("#B3000000"));
        pathAreaPaint.setAntiAlias(true);

        // The bands surround the wider box, not the stroked face box, so the face box sits inside
        // an area that is not shaded.
        canvas.drawRect(new Rect(0,1, deviceWidth,(int)RectTop), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectTop, (int)RectLeft,(int)RectBottom), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectBottom, deviceWidth,deviceHeight), pathAreaPaint);
        canvas.drawRect(new Rect((int)RectRight,(int)RectTop, deviceWidth,(int)RectBottom), pathAreaPaint);





        canvas.restore();


    }

    public Rect getOuterRect() {
        return frameOuter;
    }

    public Rect getInnerRect() {
        return frameInner;
    }
}
