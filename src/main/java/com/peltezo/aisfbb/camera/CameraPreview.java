/*
 * Shows a live camera preview and, on request, takes one photo and cuts two regions out of it. The
 * camera is opened when the view is built or its surface is created, set up in surfaceChanged, and
 * released when the surface is destroyed. capture starts an autofocus; the autofocus callback
 * takes the picture, and the JPEG callback scales it to 600×800 portrait and decodes two bitmaps,
 * a wide band and a smaller box inside it. Callers read the bitmaps with the getters and call
 * startPreview to drop them and resume the preview. The stopAutoFocus, captureFrame and isFocused
 * flags coordinate these steps.
 */
package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "CameraPreview";
    private SurfaceHolder holder;
    private Camera mCamera;
    private Camera.Parameters parameters;
    private List<Camera.Size> supportedPreviewSizes;
    private Camera.Size previewSize;
    /**
     * True while there is no running preview or a capture is pending; setCameraFocus does nothing
     * while it is set.
     */
    private boolean stopAutoFocus;
    /**
     * Tells the autofocus callback to take a picture once focus completes; cleared after one shot.
     */
    private boolean captureFrame;
    private boolean isFocused;

    private Bitmap bitmapFrame;
    private Bitmap bitmapID;
    private Rect rectFrame;
    private Rect rectID;

    private static final int PREVIEW_SIZE_MAX_WIDTH = 640;
    private static final int PICTURE_SIZE_MAX_WIDTH  = 1280;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Camera.open throws if the camera is unavailable; then a toast is shown and the screen quits
     * before its surface comes up.
     */
    private void init() {
        // Initialize the Camera
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), "Camera broken, quitting :(", Toast.LENGTH_LONG).show();
            ((Activity) getContext()).finish();
        }
        holder = getHolder();
        holder.addCallback(this);
        // Push buffers is the surface type older Android versions need to host a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.captureFrame = false;
        this.isFocused = true;
        this.stopAutoFocus = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // surfaceDestroyed released the camera; it is opened again when the surface comes back
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            this.stopAutoFocus = false;
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Call stopPreview() to stop updating the preview surface
        mCamera.stopPreview();
        // Release the Camera because we don't need it when paused
        // and other activities might need to use it
        mCamera.release();
        mCamera = null;
        // no autofocus until surfaceCreated has a camera again
        this.stopAutoFocus = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // Stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }
        // Kept in the field because the JPEG callback reads the picture size from it.
        parameters = mCamera.getParameters();
        parameters.setPreviewFrameRate(20);
        parameters.setJpegQuality(90);
        // setRotation may rotate the JPEG pixels or only mark its EXIF orientation, depending on
        // the device; this is why the JPEG callback checks the width against the height itself.
        parameters.setRotation(90);
        parameters.set("orientation", "portrait");
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        try{
            mCamera.setParameters(parameters);
        }
        catch(Exception ex){
            ex.printStackTrace();
            // Fall back to a minimal set of parameters
            parameters = mCamera.getParameters();
            parameters.setPreviewFrameRate(20);
            parameters.setJpegQuality(80);
            parameters.setRotation(90);
            parameters.set("orientation", "portrait");
            mCamera.setParameters(parameters);
        }
        // Rotates only the on-screen preview to portrait; captured data is not affected.
        mCamera.setDisplayOrientation(90);
        mCamera.startPreview();
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(sizes, PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Keeps the last size that is at least as large in both dimensions as the current best. For
     * 640×480, 320×240, 1280×720 the result is 1280×720; for 800×600 then 1024×500 it stays
     * 800×600, since the height shrank.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        for (Camera.Size currentSize : sizes) {
            boolean isBetterSize = (bestSize == null
                    || (currentSize.height >= bestSize.height && currentSize.width >= bestSize.width));
            if (isBetterSize) {
                bestSize = currentSize;
            }
        }
        if (bestSize == null) {
            bestSize = sizes.get(0);
        }
        return bestSize;
    }

    public void setCameraFocus() {
        // Only starts autofocus in auto or macro focus mode; with the continuous-picture mode set
        // in surfaceChanged, the call does nothing.
        if (stopAutoFocus == false) {
            String mode = mCamera.getParameters().getFocusMode();
            if (
                mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
            ) {
                isFocused = false;
                // isFocused stays false until the callback runs.
                mCamera.autoFocus(myAutoFocusCallback);
            }
        }
    }

    @Override
    public boolean isFocused() {
        return isFocused;
    }

    public void capture(Rect rectFrame, Rect rectID) {
        // Blocks setCameraFocus so no other autofocus starts while the capture is pending.
        this.stopAutoFocus = true;
        this.rectFrame = rectFrame;
        this.rectID = rectID;
        // Must be set before autoFocus so the callback knows to take the picture.
        this.captureFrame = true;
        this.isFocused = false;
        mCamera.autoFocus(myAutoFocusCallback);
    }

    public void startPreview() {
        // Recycles the previous capture's bitmaps, so any reference a caller still holds becomes
        // unusable.
        if (this.bitmapFrame != null) {
            this.bitmapFrame.recycle();
        }
        if (this.bitmapID != null) {
            this.bitmapID.recycle();
        }
        this.bitmapFrame = null;
        this.bitmapID = null;
        this.captureFrame = false;
        this.stopAutoFocus = false;
        mCamera.startPreview();
    }

    public Bitmap getBitmapFrame() {
        return this.bitmapFrame;
    }

    public Bitmap getBitmapID() {
        return this.bitmapID;
    }

    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            Log.d(TAG, "Cameara auto-focus event called");
            // Fires whether focus succeeded or not; the picture is taken either way.
            isFocused = true;
            if (captureFrame) {
                // Called after camera focus has set
                mCamera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                captureFrame = false;
            }
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data,  Camera camera) {
            // Old bitmaps are recycled before new ones are decoded so the two captures' pixels are
            // not in memory together.
            Camera.Size pictureSize = parameters.getPictureSize();
            mCamera.stopPreview();
            if (bitmapFrame != null) {
                bitmapFrame.recycle();
            }
            if (bitmapID != null) {
                bitmapID.recycle();
            }
            bitmapFrame = null;
            bitmapID = null;
            System.gc();

            try{
                ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
                Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Landscape data is scaled to 800×600 and then rotated 90°; portrait data goes
                // straight to 600×800. Both paths end at 600 wide by 800 high, with the aspect
                // ratio not kept.
                boolean needRotate = bitmapPicture.getWidth() > bitmapPicture.getHeight();
                if (needRotate) {
                    bitmapPicture = Bitmap.createScaledBitmap(bitmapPicture, 800, 600, false);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmapPicture = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, true);
                } else {
                    bitmapPicture = Bitmap.createScaledBitmap(bitmapPicture, 600, 800, false);
                }
                // Re-encoded to JPEG so BitmapRegionDecoder, which works from encoded data, can
                // crop regions from it.
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 80, outSteam);
                byte[] outImg = outSteam.toByteArray();
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(outImg, 0, outImg.length, false);

                int realHeight = bitmapPicture.getHeight();
                int realWidth = bitmapPicture.getWidth();
                // The band spans the full width and the middle 80% of the height: for 600×800 it
                // is 640 high, top 80, so (0, 80, 600, 720).
                int rectHeight = realHeight * 80 / 100;
                int rectLeft = 0;
                int rectTop = realHeight / 2 - rectHeight / 2;

                Rect frameRECT = new Rect(rectLeft, rectTop, rectLeft + realWidth, rectTop + rectHeight);

                // ID number region, positioned relative to the frame height
                float scaleCalculator = rectHeight / 5.4f;
                int offsetLeftCalculator = rectLeft + (int) (scaleCalculator * 4.0f);
                int offsetTopCalculator = rectTop + (int) (scaleCalculator * 0.65f);
                int idWidthHalfScaleCalculator = (int) (scaleCalculator * 3.4f);
                int idHeightHalfScaleCalculator = (int) (scaleCalculator * 0.6f);

                Rect idRECT = new Rect(offsetLeftCalculator, offsetTopCalculator, offsetLeftCalculator + idWidthHalfScaleCalculator, offsetTopCalculator + idHeightHalfScaleCalculator);

                // Any failure in decoding or cropping is caught and logged below, leaving both
                // bitmaps null for the getters.
                bitmapFrame = decoder.decodeRegion(frameRECT, null);
                bitmapID = decoder.decodeRegion(idRECT, new BitmapFactory.Options());
                decoder.recycle();
            }catch(Exception ex)  {
                Log.e(TAG, ex.getMessage());
            }
        }
    };
}
