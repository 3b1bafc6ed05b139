/*
 * A camera screen that, like cameraActivity, previews in portrait and returns a Base64 image
 * through GlobarClass.base64Str, but also outlines detected faces and hands back only a centered
 * card-shaped region of the shot. The camera's face listener stores faces in detectedFaces and
 * invalidates a full-screen DrawingView laid over the layout. Its onDraw maps each face to view
 * coordinates and draws it only when the box falls inside the overlay's outer rectangle. Face
 * detection starts in surfaceChanged after the preview is running. On capture, the scaled portrait
 * bitmap is re-encoded as JPEG so that BitmapRegionDecoder can cut out the centered region.
 */
package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class cameraAlienActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback, Camera.PreviewCallback {

    /**
     * Null between onPause and the next onResume; each newly opened camera gets the face listener
     * before its preview starts.
     */
    Camera mCamera;
    CameraSurfaceView mPreview;

    Bitmap img;

    /**
     * The frame view from the layout; its outer rectangle bounds where face boxes may be drawn.
     */
    private OverlayViewAlien overlay;
    /**
     * Edges of the crop region, written by onPictureTaken.
     */
    private float RectLeft,RectTop, RectRight, RectBottom;
    DrawingView drawingView;

    /**
     * The last non-empty face array from the listener. It is kept when a later callback reports no
     * faces, but haveFace then stops it from being drawn.
     */
    Camera.Face[] detectedFaces;

    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                mCamera.cancelAutoFocus();
            }
        }
    };


    Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener()
    {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            // An empty array only clears the flag, so onDraw never reads detectedFaces before a
            // face has been seen.
            if (faces.length == 0) {
                drawingView.setHaveFace(false);
            } else {
                drawingView.setHaveFace(true);
                detectedFaces = faces;
            }

            // Schedules onDraw so the boxes follow every detection callback.
            drawingView.invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alien);

        overlay = findViewById(R.id.left_top_view);

        mPreview = findViewById(R.id.CameraView);
        mPreview.getHolder().addCallback(this);
        mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreview.setActivity(this);

        // Added on top of the inflated layout and sized to fill the parent, so face boxes can be
        // drawn anywhere over the content.
        drawingView = new DrawingView(this);
        ViewGroup.LayoutParams layoutParamsDrawing = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.addContentView(drawingView, layoutParamsDrawing);

        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // e.g. the camera permission was denied
            Toast.makeText(this, "Camera broken, quitting :(", Toast.LENGTH_LONG).show();
            finish();
            // Returning here skips setFaceDetectionListener, which would otherwise run on a null
            // camera.
            return;
        }
        mCamera.setFaceDetectionListener(faceDetectionListener);
    }

    @Override
    public void onResume()
    {
        Log.d("System","onResume");
        super.onResume();

        try
        {
            // The preview is started on every resume, on the camera onCreate opened or on a new
            // one after onPause released it, so the screen comes back live.
            if (mCamera == null)
            {
                mCamera = Camera.open();
                // A camera opened here replaces the one onPause released, so it needs the listener
                // again.
                mCamera.setFaceDetectionListener(faceDetectionListener);
            }
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mCamera.stopPreview();
        // Other apps may use the camera while this screen is away; onResume opens it again.
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mCamera != null)
        {
            mCamera.release();
        }
        Log.d("CAMERA", "Destroy");
    }

    public void onCancelClick(View v)
    {
        this.finish();
    }

    public void onSnapClick(View v)
    {
        try
        {
            // The JPEG goes to onPictureTaken; the raw and postview callbacks are not requested,
            // and any failure is dropped.
            mCamera.takePicture(this, null, null, this);

        } catch (Exception e) {
        }
    }

    @Override
    public void onShutter() {

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try
        {
            Bitmap resizeBM = null;
            Bitmap myBitmap = null;
            img = null;
            img = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The image is scaled to 800 pixels wide and turned to portrait as in cameraActivity:
            // a 1600x1200 capture becomes 800x600, then 600x800 after rotation.
            int width = 800;
            float aspectRatio = img.getWidth() /
                    (float) img.getHeight();
            int height = Math.round(width / aspectRatio);

            if (img.getWidth() > img.getHeight())
            {
                myBitmap = Bitmap.createScaledBitmap(img, width, height, false);
                Matrix m = new Matrix();
                m.postRotate(90);
                resizeBM = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
            }

            else
            {
                resizeBM = Bitmap.createScaledBitmap(img, width, height, false);
            }

            // The bitmap is compressed back to JPEG at quality 80 because BitmapRegionDecoder
            // reads encoded bytes, not a Bitmap.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            resizeBM.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byteArray = stream.toByteArray();

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(byteArray, 0, byteArray.length, false);

            int mcenterX = resizeBM.getWidth() / 2;
            int mcenterY = resizeBM.getHeight() / 2;

            // Crop a centered card-shaped region: 90% of the width, height 68% of that
            int cropWidth = resizeBM.getWidth() * 90 / 100;
            int cropHeight = cropWidth * 68 / 100;

            // For a 600x800 image the center is (300, 400) and the crop is 540 wide and 367 high
            // (540 * 68 / 100, truncated). That gives left 30, top 217, right 570 and bottom 583.
            RectLeft = mcenterX - cropWidth/2;
            RectTop = mcenterY - cropHeight/2;
            RectRight = mcenterX + cropWidth/2;
            RectBottom = mcenterY + cropHeight/2;

            // The bottom edge is extended by 20 pixels, so the example region runs from 217 to
            // 603, still inside the 800-pixel height.
            Rect myRect = new Rect((int) RectLeft, (int) RectTop, (int) RectRight, (int) RectBottom + 20);
            Bitmap bMap = decoder.decodeRegion(myRect, new BitmapFactory.Options());

            // The result goes back through the static field; the intent only carries status done
            // and an empty image extra.
            GlobarClass.base64Str = GlobarClass.ImgTo64BaseString(this,bMap);
            Bundle bundle = new Bundle();
            bundle.putString("status","done");
            bundle.putString("image","");
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(Activity.RESULT_OK,mIntent);
            finish();
        }

        catch (Exception e)
        {
            e.printStackTrace();
            // takePicture stopped the preview; it runs again so the user can retake the photo.
            mCamera.startPreview();
        }
    }

    // Draws a box over each detected face that lies inside the overlay frame.
    private class DrawingView extends View {

        /**
         * Set by the face listener; onDraw draws boxes only while it is true.
         */
        boolean haveFace;
        Paint drawingPaint;
        boolean haveTouch;
        Rect touchArea;

        public DrawingView(Context context) {
            super(context);

            haveFace = false;
            drawingPaint = new Paint();
            drawingPaint.setColor(Color.GREEN);
            drawingPaint.setStyle(Paint.Style.STROKE);
            drawingPaint.setStrokeWidth(2);
            haveTouch = false;
        }

        public void setHaveFace(boolean h) {
            haveFace = h;
        }

        public void setHaveTouch(boolean t, Rect tArea) {
            haveTouch = t;
            touchArea = tArea;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (haveFace) {

                int viewWidth = getWidth();
                int viewHeight = getHeight();

                for (int i = 0; i < detectedFaces.length; i++)
                {
                    // The first face in the array is outlined in green and each further one in
                    // red.
                    if (i == 0)
                        drawingPaint.setColor(Color.GREEN);
                    else
                        drawingPaint.setColor(Color.RED);

                    int Right = detectedFaces[i].rect.right;
                    int Bottom = detectedFaces[i].rect.bottom;

                    // Detected face is rotated by 90 degrees.
                    int x;
                    int y;
                    int w;
                    int h;
                    // Face rectangles use the camera's -1000 to 1000 coordinates with the sensor
                    // turned 90 degrees from the portrait view. So the face's bottom sets x,
                    // mirrored, and its right sets y. On a 1080x1920 view, a face with bottom 0
                    // and right 0 gives x = 540 and y = 960.
                    x = (- Bottom + 1000) * viewWidth / 2000;
                    y = (Right + 1000) * viewHeight / 2000;

                    // The box is lifted by 8% of the view height and given a fixed size of 15% of
                    // the width and 12% of the height, rather than the detected face size. In the
                    // example, y becomes 807 and the box is 162x230.
                    y = y - (viewHeight * 8 / 100);

                    w = viewWidth * 15 / 100;

                    h = viewHeight * 12 / 100;

                    // A box is drawn only if it lies wholly inside the overlay's outer rectangle
                    // and the view; a face that fails any check is skipped without drawing.
                    Rect myRect = overlay.getOuterRect();

                    if(x < myRect.left)
                        continue;

                    if(x+w > myRect.right)
                        continue;

                    if(y < myRect.top)
                        continue;

                    if(y > myRect.bottom)
                        continue;

                    if(h+y > myRect.bottom)
                        continue;

                    if(x + w > viewWidth)
                        continue;

                    canvas.drawRect(
                            x,
                            y,
                            x + w,
                            y + h,
                            drawingPaint);
                }
            } else {
                // clear the last rectangle.
                canvas.drawColor(Color.TRANSPARENT);
            }
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w,int h)
    {
        // The same configuration as cameraActivity: preview and picture sizes are matched to the
        // screen's aspect ratio, then flash, white balance and focus modes are set only when the
        // device lists them.
        Camera.Parameters params = mCamera.getParameters();

        params.setPreviewFrameRate(20);
        params.setJpegQuality(90);
        params.setRotation(90);
        params.set("orientation", "portrait");

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        List<Camera.Size> sizePictures = params.getSupportedPictureSizes();

        Camera.Size optimalSize = getOptimalPreviewSize(sizes, GlobarClass.getScreenWidth(), GlobarClass.getScreenHeight());
        Camera.Size optimalSizePic = getOptimalPreviewSize(sizePictures, GlobarClass.getScreenWidth(), GlobarClass.getScreenHeight());

        params.setPreviewSize(optimalSize.width, optimalSize.height);
        params.setPictureSize(optimalSizePic.width, optimalSizePic.height);

        try {
            List<String> FlashModes = params.getSupportedFlashModes();
            if (FlashModes != null && FlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
            {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }

            List<String> WhiteBalances = params.getSupportedWhiteBalance();
            if (WhiteBalances != null && WhiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
            {
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            List<String> Focuses = params.getSupportedFocusModes();
            if (Focuses != null)
            {
                if(Focuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if(Focuses.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if(Focuses.contains(Camera.Parameters.FOCUS_MODE_FIXED))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }

            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            mCamera.setParameters(params);
        } catch(Exception e)
        {
            // If a setting is rejected, only the basic settings are reapplied to freshly read
            // parameters, which drops the chosen sizes and modes.
            e.printStackTrace();

            params = mCamera.getParameters();

            params.setPreviewFrameRate(20);
            params.setJpegQuality(90);
            params.setRotation(90);
            params.set("orientation", "portrait");
            mCamera.setParameters(params);
        }

        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(cameraAlienActivity.this);
        mCamera.startPreview();

        try {
            // Face callbacks begin only after this call succeeds. On devices without support it
            // throws, the toast is shown and autoFocus is skipped.
            mCamera.startFaceDetection();
            mCamera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            Toast.makeText(this, "Device not support FaceDetection!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        Log.d("Camera", "onPreviewFrame");
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
    {
        // Uses height over width because the screen is portrait while camera sizes are landscape.
        // The closest ratio wins and earlier sizes win ties, and a null or empty list gives null.
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);

            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }
        return optimalSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // Binds the camera to the surface once it exists; onResume repeats this on each
            // resume.
            mCamera.setPreviewDisplay(mPreview.getHolder());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i("PREVIEW", "surfaceDestroyed");
    }

    public void onCameraBackClick()
    {
        this.finish();
    }

    public void touchFocus(Rect tfocusRect)
    {
        try{
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // Weight 1000 is the top of the camera API's range. The rectangle is expected in -1000
            // to 1000 sensor coordinates and serves for both focus and metering.
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters p = mCamera.getParameters();

            p.setFocusAreas(focusList);
            p.setMeteringAreas(focusList);

            mCamera.setParameters(p);
            mCamera.autoFocus(myAutoFocusCallback);

        } catch(Exception e) {
            e.printStackTrace();
            Log.i("camerFaceActivity", "Unable to autofocus");
        }
    }

}
