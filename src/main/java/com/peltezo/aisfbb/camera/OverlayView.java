/*
 * Draws a fixed scanning guide over a camera preview: a stroked frame centred on the screen, with
 * everything outside it covered by four translucent bands. init sizes the frame from the screen
 * size that GlobarClass reports, not from the view's measured size, and runs once per
 * construction. onDraw paints the frame and the mask, then draws an L-shaped guide in the
 * lower-right part of the frame and records that region as the outer rectangle. getOuterRect
 * returns null until onDraw has run once, while getInnerRect is set as soon as the view is
 * constructed.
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

public class OverlayView extends View {


    /**
     * Region bounded by the L-shaped guide and the frame's lower-right corner; rebuilt on every
     * onDraw, so callers see the rectangle from the latest draw.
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

    /**
     * Screen size in pixels, read once in init, so a later change in screen size is not picked up.
     */
    int deviceWidth,deviceHeight;

    /**
     * Frame edges are kept as fields so that onDraw can place the mask bands around the same box
     * as frameInner.
     */
    private float RectLeft = 0;
    private float RectTop = 0;
    private float RectRight = 0;
    private float RectBottom = 0;




    public OverlayView(Context context) {
        super(context);
        init(context);



        // Both paints are final, so every constructor assigns them itself after init has set the
        // geometry.
        paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuter.setColor( Color.parseColor("#60000000"));

        paintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintInner.setColor( Color.parseColor("#ffcc0000"));
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(3);


    }

    public OverlayView(Context context, AttributeSet attrs) {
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

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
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
     * Runs before the paints are created, so it must not touch paintOuter or paintInner.
     */
    private void init(Context c) {

        deviceWidth = GlobarClass.getScreenWidth();
        deviceHeight = GlobarClass.getScreenHeight();


        int midPointVertical =  deviceWidth/2;
        int midPointHorizontal =  deviceHeight/2;

        // The frame is 90% of the screen width and its height is 62% of that width. On a 1080x1920
        // screen this gives 972x602, so the box spans (54,659) to (1026,1261).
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

        // The four bands cover the area outside the frame: full-width bands above and below it,
        // and strips to its left and right between its top and bottom.
        canvas.drawRect(new Rect(0,1, deviceWidth,(int)RectTop), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectTop, (int)RectLeft,(int)RectBottom), pathAreaPaint);
        canvas.drawRect(new Rect(0,(int)RectBottom, deviceWidth,deviceHeight), pathAreaPaint);
        canvas.drawRect(new Rect((int)RectRight,(int)RectTop, deviceWidth,(int)RectBottom), pathAreaPaint);



        //draw line

        int lineMidPointVertical =  deviceWidth*23/100;

        // In the 1080x1920 example the horizontal arm runs along the screen's vertical centre from
        // (778,960) to (1026,960). The vertical arm then runs from (778,960) down to the frame
        // bottom at (778,1261).
        int lineLeft =   (int)RectRight  - lineMidPointVertical;
        int lineTop =    deviceHeight/2;
        int lineRight =   (int)RectRight ;
        int lineBottom =  (int)RectBottom;

        canvas.drawLine(lineLeft,lineTop,lineRight,lineTop,paintInner);
        canvas.drawLine(lineLeft,lineTop,lineLeft,lineBottom,paintInner);




        // Stores the region the guide encloses, (778,960) to (1026,1261) in the example, for
        // getOuterRect. A new Rect is allocated on each draw.
        frameOuter = new Rect(lineLeft,lineTop,lineRight,lineBottom);

        canvas.restore();


    }

    public Rect getOuterRect() {
        return frameOuter;
    }

    public Rect getInnerRect() {
        return frameInner;
    }
}
