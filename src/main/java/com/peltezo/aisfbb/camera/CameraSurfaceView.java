/*
 * A full-size SurfaceView that turns each finger press into a rectangle around the touch point and
 * passes it to touchFocus on the hosting activity, chosen by matching that activity's simple class
 * name against a fixed set of names. Every other touch action is consumed without effect, and
 * setActivity has to be called before the first touch arrives.
 */
package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class CameraSurfaceView extends SurfaceView {
    /**
     * Only used for its class name in onTouchEvent; the touchFocus call itself goes through
     * getContext().
     */
    private Activity context;

    public void setActivity(Activity context) {
        this.context = context;
    }

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The mode part of each spec is ignored and the offered size is taken as is, so the view
        // fills whatever its parent allows with no aspect ratio applied.
        int width= MeasureSpec.getSize(widthMeasureSpec);
        int height=MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Returning true for non-down actions still consumes them, so later events of the gesture
        // keep arriving here but do nothing.
        if (action != MotionEvent.ACTION_DOWN) {
            return true;
        }
        // setActivity must be called before any touch arrives, or this dereference throws.
        String viewName = context.getClass().getSimpleName();
        float x = event.getX();
        float y = event.getY();
        float touchMajor = event.getTouchMajor();
        float touchMinor = event.getTouchMinor();

        // The rectangle is centred on the finger, with the touch ellipse's major axis as width and
        // minor axis as height; for x=100, y=200, major 40, minor 20 it is (80,190,120,210), and
        // the int casts truncate toward zero.
        Rect touchRect = new Rect(
                (int) (x - touchMajor/2),
                (int) (y - touchMinor/2),
                (int) (x + touchMajor/2),
                (int) (y + touchMinor/2));

        // Dispatch is by the simple class name of the activity passed to setActivity, but the cast
        // uses getContext(); the two must be the same activity.
        if(viewName.equals("cameraFaceActivity")) {
            ((cameraFaceActivity)getContext()).touchFocus(touchRect);
        }
        // The names are checked one after another; a class name outside this set sends nothing,
        // yet the event is still reported as handled.
        if(viewName.equals("cameraPassPortActivity")) {
            ((cameraPassPortActivity)getContext()).touchFocus(touchRect);
        }
        if(viewName.equals("cameraIdCardActivity")) {
            ((cameraIdCardActivity)getContext()).touchFocus(touchRect);
        }
        if(viewName.equals("cameraAlienActivity")) {
            ((cameraAlienActivity)getContext()).touchFocus(touchRect);
        }
        if(viewName.equals("cameraActivity")) {
            ((cameraActivity)getContext()).touchFocus(touchRect);
        }
        if(viewName.equals("FaceTrackerActivity")) {
            ((FaceTrackerActivity)getContext()).touchFocus(touchRect);
        }
        return true;
    }
}
