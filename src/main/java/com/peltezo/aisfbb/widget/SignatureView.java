/*
 * Collects touch points into one Path and draws it with a round black 6-pixel stroke over the
 * background. Down starts a sub-path. Move and up extend it and mark the view signed, which
 * enables signatureMyChannelActivity's static save button when one is set. export renders the view
 * into a bitmap, and clear resets the path and the flag.
 */
package com.peltezo.aisfbb.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.peltezo.aisfbb.signPad.signatureMyChannelActivity;

/**
 * Draws the strokes of the finger over the view's background. A drawn stroke enables the save
 * button of the signature screen.
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean signed;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            // A bare tap also counts as signing, because its up adds a zero-length line and sets
            // signed.
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                signed = true;
                if (signatureMyChannelActivity.btnSave != null) signatureMyChannelActivity.btnSave.setEnabled(true);
                break;
            default:
                // Returning false for other actions, cancel included, reports the event as unused,
                // and no redraw follows.
                return false;
        }
        invalidate();
        return true;
    }

    public boolean isSignatureAvailable() {
        return signed;
    }

    /** What the view shows, background included. */
    public Bitmap export() {
        // Needs the view laid out, since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public void clear() {
        path.reset();
        signed = false;
        invalidate();
    }
}
