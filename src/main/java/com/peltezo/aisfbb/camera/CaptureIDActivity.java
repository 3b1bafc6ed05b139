/*
 * Full-screen capture screen that shows a camera preview under an overlay frame and refocuses the
 * camera when the accelerometer reports movement. The accelerometer listener is registered in
 * onResume and removed in onPause. Capture hands the overlay's outer and inner rectangles to the
 * preview and swaps the capture button for OK and Cancel. Cancel restarts the preview and shows
 * the capture button again. OK JPEG-encodes the full frame and the cropped ID image into the
 * launching intent as IMAGE_FULL and IMAGE_CROP, then returns RESULT_OK and finishes.
 */
package com.peltezo.aisfbb.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltezo.aisfbb.R;

import java.io.ByteArrayOutputStream;

public class CaptureIDActivity extends AppCompatActivity implements
        SensorEventListener
{
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_capture_id);

        mSensorManager =
                (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mScreenHeight = dm.heightPixels;
        mScreenWidth = dm.widthPixels;

        preview = findViewById(R.id.preview);
        overlay = findViewById(R.id.left_top_view);
        imageBtnCapture = findViewById(R.id.startcamerapreview);
        imageBtnCapture.setOnClickListener(btnCaptureListener);

        imageBtnOK = findViewById(R.id.imageButtonOK);
        imageBtnOK.setOnClickListener(btnOKListener);
        imageBtnCancel = findViewById(R.id.imageButtonCancel);
        imageBtnCancel.setOnClickListener(btnCancelListener);

        // OK and Cancel stay hidden until a capture has been made.
        imageBtnOK.setVisibility(View.GONE);
        imageBtnCancel.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_UI sets a moderate event rate, and each event can trigger a refocus.
        mSensorManager.registerListener(this,
                                        mAccel,
                                        SensorManager.SENSOR_DELAY_UI);
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(mInvalidate) {
            overlay.invalidate();
            mInvalidate = false;
        }

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX;
        float deltaY;
        float deltaZ;

        // The first reading seeds the stored values, so the deltas are zero and that event never
        // refocuses.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        // refocus when the device moves noticeably on any axis
        deltaX = Math.abs(mLastX - x);
        deltaY = Math.abs(mLastY - y);
        deltaZ = Math.abs(mLastZ - z);
        // Each axis is tested on its own against 0.5, so a jolt on two axes calls setCameraFocus
        // twice in one event. For example, x going from 9.8 to 9.1 gives a delta of 0.7 and
        // refocuses. Nothing happens unless preview.isFocused() is true.
        if (deltaX > 0.5) {
            if (preview.isFocused()) {
                mAutoFocus = false;
                preview.setCameraFocus();
            }
        }
        if (deltaY > 0.5) {
            if (preview.isFocused()) {
                mAutoFocus = false;
                preview.setCameraFocus();
            }
        }
        if(deltaZ > 0.5) {
            if (preview.isFocused()) {
                mAutoFocus = false;
                preview.setCameraFocus();
            }
        }

        // The stored values are updated on every event, so deltas compare consecutive readings.
        // Slow drift of under 0.5 per event therefore never triggers a refocus.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    private View.OnClickListener btnOKListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If either bitmap is missing the click does nothing and the activity stays open.
            Bitmap fullImage = preview.getBitmapFrame();
            Bitmap cropImage = preview.getBitmapID();
            if(fullImage == null || cropImage == null)
                return;

            // The launching intent is reused as the result, so its original extras go back to the
            // caller along with the images.
            Intent intent = getIntent();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The full frame is encoded at quality 80 and the crop at 100, which keeps the smaller
            // ID region at full detail.
            fullImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            intent.putExtra("IMAGE_FULL", stream.toByteArray());

            ByteArrayOutputStream cropStream = new ByteArrayOutputStream();
            cropImage.compress(Bitmap.CompressFormat.JPEG, 100, cropStream);
            intent.putExtra("IMAGE_CROP", cropStream.toByteArray());

            // Both bitmaps are recycled only after their bytes have been copied into the intent;
            // any exception here is logged and the result is still delivered.
            try {
                stream.close();
                cropStream.close();
                fullImage.recycle();
                cropImage.recycle();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            setResult(RESULT_OK, intent);

            finish();
        }
    };
    private View.OnClickListener btnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Discards the shown capture by restarting the preview and brings back the capture
            // button.
            preview.startPreview();
            imageBtnCapture.setVisibility(View.VISIBLE);
            imageBtnOK.setVisibility(View.GONE);
            imageBtnCancel.setVisibility(View.GONE);
        }
    };
    private View.OnClickListener btnCaptureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The rectangles are read from the overlay at click time, so they match the frame as
            // currently drawn.
            Rect outRect = overlay.getOuterRect();
            Rect inRect = overlay.getInnerRect();
            preview.capture(outRect, inRect);

            // INVISIBLE rather than GONE keeps the capture button's layout space, so the other
            // views do not shift.
            imageBtnCapture.setVisibility(View.INVISIBLE);
            imageBtnOK.setVisibility(View.VISIBLE);
            imageBtnCancel.setVisibility(View.VISIBLE);
        }
    };

    private final String TAG = "IDCaptureActivity";
    private Sensor mAccel;
    private SensorManager mSensorManager;
    private int mScreenHeight;
    private int mScreenWidth;
    /**
     * Cleared whenever movement triggers a refocus.
     */
    private boolean mAutoFocus = true;
    /**
     * False until the first sensor event seeds mLastX, mLastY and mLastZ.
     */
    private boolean mInitialized = false;
    private float   mLastX = 0;
    private float   mLastY = 0;
    private float   mLastZ = 0;
    private ImageView imageBtnCapture;
    private OverlayView overlay;
    private Rect recBtnCapture  = new Rect();
    private Rect recBtnOK       = new Rect();
    private Rect recBtnCancel   = new Rect();
    /**
     * When true, the next sensor event redraws the overlay and clears the flag.
     */
    private boolean mInvalidate = false;
    private CameraPreview preview;
    private ImageView imageBtnOK;
    private ImageView imageBtnCancel;
}
