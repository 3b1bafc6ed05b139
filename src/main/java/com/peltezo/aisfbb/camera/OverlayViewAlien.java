/*
 * Draws the same centred scanning frame and four-band mask as OverlayView, sized in init from the
 * screen size in GlobarClass, but places its L-shaped guide in the upper-left part of the frame.
 * onDraw draws the frame, the mask and the guide, then stores the guide's region as the outer
 * rectangle. So getOuterRect returns null before the first draw, while getInnerRect is ready right
 * after construction.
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

public class OverlayViewAlien extends View {


    /**
     * Upper-left region marked off by the guide; replaced on every onDraw.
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
     * Frame edges shared by init and onDraw, so the mask cutout matches frameInner exactly.
     */
    private float RectLeft = 0;
    private float RectTop = 0;
    private float RectRight = 0;
    private float RectBottom = 0;




    public OverlayViewAlien(Context context) {
        super(context);
        init(context);



        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor( Color.parseColor("#60000000"));

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewAlien(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);


        // The constructor used for XML inflation gives paintOuter a different colour from the
        // one-argument form, and it also sets a stroke width.
        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor(Color.parseColor("#600000ff"));
        paintOuter.setStrokeWidth(3);

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewAlien(Context context, AttributeSet attrs, int defStyle) {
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


    /**
     * Called before the paints are assigned, so it may only set geometry.
     */
    private void init(Context c) {

        deviceWidth = GlobarClass.getScreenWidth();
        deviceHeight = GlobarClass.getScreenHeight();


        int midPointVertical =  deviceWidth/2;
        int midPointHorizontal =  deviceHeight/2;

        // On a 1080x1920 screen the width is 90% of 1080 = 972 and the height is 62% of that =
        // 602, giving the box (54,659) to (1026,1261).
        int rectWidth       =  deviceWidth*90/100;
        int rectHeight      =  rectWidth*62/100;

        RectLeft =   midPointVertical  - rectWidth/2;
        RectTop =    midPointHorizontal - rectHeight/2;
        RectRight =   midPointVertical  + rectWidth/2;
        RectBottom =  midPointHorizontal + rectHeight/2;


        frameInner = new Rect((int)RectLeft, (int)RectTop, (int)RectRight, (int)RectBottom);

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

        // The bands shade everything outside the frame: full-width bands above and below it, and
        // strips at its left and right sides.
        canvas.drawRect(new Rect(0,1, deviceWidth,(int)RectTop), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectTop, (int)RectLeft,(int)RectBottom), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectBottom, deviceWidth,deviceHeight), pathAreaPaint);
        canvas.drawRect(new Rect((int)RectRight,(int)RectTop, deviceWidth,(int)RectBottom), pathAreaPaint);



        //draw line

        int lineMidPointVertical =  deviceWidth*23/100;

        int lineLeft =   (int)RectLeft;
        int lineTop =    deviceHeight/2;

        // With the example numbers, the horizontal arm lies on the screen's vertical centre y=960
        // and runs from x=302 back to the left edge at x=54. The vertical arm sits at x=302 and
        // rises from y=960 to the frame top at y=659.
        canvas.drawLine(lineLeft+lineMidPointVertical,lineTop,lineLeft,lineTop,paintInner);
        canvas.drawLine(lineLeft + lineMidPointVertical,lineTop,lineLeft+lineMidPointVertical,(int)RectTop,paintInner);


        // Region enclosed by the guide and the frame's upper-left corner, (54,659) to (302,960) in
        // the example.
        frameOuter = new Rect((int)RectLeft,(int)RectTop,lineLeft+lineMidPointVertical,lineTop);


        canvas.restore();


    }

    public Rect getOuterRect() {
        return frameOuter;
    }

    public Rect getInnerRect() {
        return frameInner;
    }
}
