/*
 * Draws a centred scanning frame with the area around it shaded, as OverlayView does, but with a
 * taller frame whose height is 68% of its width and with no corner guide. init fixes the frame
 * from the screen size in GlobarClass at construction. onDraw then only strokes the frame and
 * paints the four mask bands.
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

public class OverlayViewPassPort extends View {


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
     * Frame edges set in init and read by onDraw to place the mask bands.
     */
    private float RectLeft = 0;
    private float RectTop = 0;
    private float RectRight = 0;
    private float RectBottom = 0;




    public OverlayViewPassPort(Context context) {
        super(context);
        init(context);



        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor( Color.parseColor("#60000000"));

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewPassPort(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);


        // The XML-inflation constructor gives paintOuter a different colour from the other
        // constructors, and it also sets a stroke width.
        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor(Color.parseColor("#600000ff"));
        paintOuter.setStrokeWidth(3);

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayViewPassPort(Context context, AttributeSet attrs, int defStyle) {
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
     * Runs before the paints are created.
     */
    private void init(Context c) {

        // The frame is sized from the screen, not from the view's measured size, so the mask lines
        // up with the view only when the view covers the screen.
        deviceWidth = GlobarClass.getScreenWidth();
        deviceHeight = GlobarClass.getScreenHeight();


        int midPointVertical =  deviceWidth/2;
        int midPointHorizontal =  deviceHeight/2;

        // On a 1080x1920 screen the width is 972 and the height is 972*68/100 = 660, so the frame
        // spans (54,630) to (1026,1290).
        int rectWidth       =  deviceWidth*90/100;
        int rectHeight      =  rectWidth*68/100;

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

        // The four bands cover the screen outside the frame: full-width bands above and below it,
        // and strips at its sides between its top and bottom.
        canvas.drawRect(new Rect(0,1, deviceWidth,(int)RectTop), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectTop, (int)RectLeft,(int)RectBottom), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectBottom, deviceWidth,deviceHeight), pathAreaPaint);
        canvas.drawRect(new Rect((int)RectRight,(int)RectTop, deviceWidth,(int)RectBottom), pathAreaPaint);



        // Pairs with the save at the start of onDraw; no transform is applied in between.
        canvas.restore();


    }

    public Rect getOuterRect() {
        return frameOuter;
    }

    /**
     * Set in init, so it is available as soon as the view exists.
     */
    public Rect getInnerRect() {
        return frameInner;
    }
}
