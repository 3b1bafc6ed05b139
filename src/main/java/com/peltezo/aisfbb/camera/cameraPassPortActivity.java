/*
 * Shows a live camera preview with boxes over detected faces. On a snap it turns the JPEG into a
 * cropped portrait image, stores it as a base64 string in GlobarClass.base64Str and finishes with
 * RESULT_OK. The camera is opened in onCreate, released in onPause and reopened in onResume, while
 * surfaceChanged applies the parameters and starts preview, face detection and autofocus. The face
 * listener keeps the latest faces in detectedFaces and invalidates DrawingView, whose onDraw reads
 * them. Capture runs through takePicture into onPictureTaken, which scales, rotates and crops the
 * picture.
 */
package com.peltezo.aisfbb.camera;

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

public class cameraPassPortActivity  extends AppCompatActivity implements SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback, Camera.PreviewCallback {
    Camera mCamera;
    CameraSurfaceView mPreview;
    /**
     * Full decoded JPEG from the last capture, replaced on each onPictureTaken.
     */
    Bitmap img;

    /**
     * Last non-empty face array from the listener. An empty callback clears the flag but keeps
     * this array, so onDraw reads it only while haveFace is true.
     */
    Camera.Face[] detectedFaces;
    DrawingView drawingView;
    private OverlayViewPassPort overlay;

    /**
     * Edges of the centered crop rectangle in pixels of the scaled and rotated image, recomputed
     * on every capture.
     */
    private float RectBottom;
    private float RectLeft;
    private float RectRight;
    private float RectTop;
    /**
     * On a successful focus pass the running focus cycle is cancelled. A failed pass leaves it as
     * it is.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                mCamera.cancelAutoFocus();

            }
        }
    };


    /**
     * Runs for each face-detection result while detection is active. It only toggles the flag and
     * repaints; mapping the face coordinates happens in DrawingView.onDraw.
     */
    Camera.FaceDetectionListener faceDetectionListener =new Camera.FaceDetectionListener(){
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faces.length == 0) {
                drawingView.setHaveFace(false);
            } else {
                drawingView.setHaveFace(true);
                detectedFaces = faces;
            }
            drawingView.invalidate();
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_pass_port);
        overlay = findViewById(R.id.left_top_view);

        mPreview = findViewById(R.id.CameraView);
        // Registers this activity for surface events so that surfaceCreated and surfaceChanged can
        // attach and configure the camera.
        mPreview.getHolder().addCallback(this);
        mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreview.setActivity(this);

        // DrawingView is added on top of the layout so face boxes are drawn over the preview.
        drawingView = new DrawingView(this);
        ViewGroup.LayoutParams layoutParamsDrawing = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.addContentView(drawingView, layoutParamsDrawing);
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // e.g. the camera permission was denied
            Toast.makeText(this, "Camera broken, quitting :(", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCamera.setFaceDetectionListener(faceDetectionListener);  // register face detection listener

    }

    public void onResume() {
        Log.d("System", "onResume");
        super.onResume();
        try {
            // onPause released the camera; on the first resume the one from onCreate is kept
            if (mCamera == null) {
                mCamera = Camera.open();
                mCamera.setFaceDetectionListener(faceDetectionListener);
            }
            // surfaceCreated repeats this attachment once the surface exists, so a failure here is
            // only logged.
            mCamera.setPreviewDisplay(mPreview.getHolder());
            // Preview frames come in the landscape sensor orientation, and rotating by 90 degrees
            // shows them upright in the portrait layout.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();

        mCamera.stopPreview(); // stop camera preview
        mCamera.release(); // free it for other apps; onResume opens it again
        mCamera = null;
    }

    public void onDestroy() {
        super.onDestroy();

        if (mCamera != null) {
            mCamera.release(); // release camera
        }
        Log.d("CAMERA", "Destroy");
    }

    public void onCancelClick(View v) {
        finish();
    }

    public void onSnapClick(View v) {
        try {
            // Passes this as the shutter and JPEG callback and null for raw and postview data, so
            // only onPictureTaken receives image bytes. A failure here is swallowed and the
            // preview keeps running.
            mCamera.takePicture(this, null, null, this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera){
        try {
            img = null;
            img = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Scales to a fixed width of 800, with the height taken from the aspect ratio. For
            // example, a 4000x3000 JPEG gives ratio 1.333 and height round(800 / 1.333) = 600.
            int resizedWidth = 800;
            float aspectRatio = (float) img.getWidth() / (float) img.getHeight();
            int resizedHeight = Math.round(resizedWidth / aspectRatio);

            Bitmap img2;
            // Landscape captures are scaled and then rotated 90 degrees into portrait, so 800x600
            // becomes 600x800. Portrait captures are only scaled, for example 3000x4000 to
            // 800x1067.
            if (img.getWidth() > img.getHeight()) {
                Bitmap scaledImg = Bitmap.createScaledBitmap(img, resizedWidth, resizedHeight, false);


                Matrix matrix = new Matrix();
                matrix.postRotate(90);

                img2 = Bitmap.createBitmap(scaledImg, 0, 0, scaledImg.getWidth(), scaledImg.getHeight(), matrix, true);
            } else {

                img2 = Bitmap.createScaledBitmap(img, resizedWidth, resizedHeight, false);
            }
            // Re-encodes the scaled image as JPEG at quality 80 because BitmapRegionDecoder
            // decodes from encoded bytes, not from a Bitmap.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            img2.compress(Bitmap.CompressFormat.JPEG, 80, byteStream);
            byte[] byteArray = byteStream.toByteArray();


            BitmapRegionDecoder bitmapRegionDecoder;
            Rect rect;

            int imageHeight = img2.getHeight();
            int centerHeight = imageHeight / 2;
            int imageWidth = img2.getWidth();
            int centerWidth = imageWidth / 2;

            // define the view finder size
            int w = (imageWidth * 90) / 100;  // 90% of image width
            // Crop height is 68 percent of the crop width, so for the 600x800 example w = 540 and
            // h = 367.
            int h = (w * 68) / 100;

            //get for middle
            RectLeft = centerWidth - (w / 2);
            // Continuing the example with center (300, 400) gives left 30, top 217, right 570 and
            // bottom 583.
            RectTop = centerHeight - (h / 2);
            RectRight = centerWidth + (w / 2);
            RectBottom = centerHeight + (h / 2);

            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(byteArray, 0, byteArray.length, false);
            // The bottom edge is extended 20 pixels below the computed frame, giving 603 in the
            // example.
            rect = new Rect((int) RectLeft, (int) RectTop, (int) RectRight, (int) (RectBottom + 20));
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap finalBitmap = bitmapRegionDecoder.decodeRegion(rect, options);

            // The cropped image leaves this activity only through the shared static string. The
            // result bundle carries just the status and an empty image field.
            GlobarClass.base64Str = GlobarClass.ImgTo64BaseString(this, finalBitmap);

            Bundle bu = new Bundle();
            bu.putString("status", "done");
            bu.putString("image", "");

            Intent intent = new Intent();
            intent.putExtras(bu);
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception ex) {
            ex.printStackTrace();
            mCamera.startPreview(); // takePicture stopped it; the user can retake the photo
        }
    }

    @Override
    public void onShutter() {
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Camera.Parameters parameters = mCamera.getParameters();
        // Each setter here only edits the local Parameters copy; nothing reaches the driver until
        // setParameters.
        parameters.setPreviewFrameRate(20);
        parameters.setJpegQuality(90);
        parameters.setRotation(90);
        parameters.set("orientation", "portrait");

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        List<Camera.Size> mSupportedPictureSizes = parameters.getSupportedPictureSizes();
        // Preview and picture sizes are both chosen by the aspect ratio closest to the screen's,
        // not by resolution.
        Camera.Size optimalPreviewSize = getOptimalPreviewSize(sizes, GlobarClass.getScreenWidth(), GlobarClass.getScreenHeight());
        Camera.Size optimalPictureSizes = getOptimalPreviewSize(mSupportedPictureSizes, GlobarClass.getScreenWidth(), GlobarClass.getScreenHeight());

        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        parameters.setPictureSize(optimalPictureSizes.width, optimalPictureSizes.height);

        // If the driver rejects the combined settings, the catch reapplies only frame rate, JPEG
        // quality, rotation and orientation on fresh parameters. The chosen sizes and modes are
        // dropped in that case.
        try {
            List<String> FlashModes = parameters.getSupportedFlashModes();
            if (FlashModes != null && FlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }

            List<String> WhiteBalances = parameters.getSupportedWhiteBalance();
            if (WhiteBalances != null && WhiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }


            List<String> FOCUS_MODES = parameters.getSupportedFocusModes();
            if (FOCUS_MODES != null) {
                // Focus mode preference is continuous picture, then auto, then fixed. If none of
                // them is supported, the current mode is left as it is.
                if (FOCUS_MODES.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (FOCUS_MODES.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (FOCUS_MODES.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            mCamera.setParameters(parameters);
        } catch (Exception exp) {
            exp.printStackTrace();
            Camera.Parameters parametersError = mCamera.getParameters();
            parametersError.setPreviewFrameRate(20);
            parametersError.setJpegQuality(90);
            parametersError.setRotation(90);
            parametersError.set("orientation", "portrait");
            mCamera.setParameters(parametersError);
        }
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        //Starts the face detection
        try {
            // startFaceDetection throws on devices without face detection. autoFocus sits in the
            // same try, so it is skipped then as well.
            mCamera.startFaceDetection();
            mCamera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            Toast.makeText(this, "Device not support FaceDetection!", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Registered as the preview callback only to log each frame; the frame data is not used.
        Log.d("Camera", "onPreviewFrame");
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // The target is screen height over width, while each size is width over height, because
        // camera sizes are reported in landscape. For example, a 1080x1920 screen gives 1.778,
        // matched exactly by 1280x720.
        double targetRatio = (double) h / w;
        if (sizes == null) return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // Strict less-than keeps the first size when differences are equal. An empty list
            // returns null.
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }

        return optimalSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Attaches the display once the surface exists; onResume does the same when it runs
            // after the surface is ready.
            mCamera.setPreviewDisplay(mPreview.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("PREVIEW", "surfaceDestroyed");
    }

    public void onCameraBackClick() {
        finish();
    }

    /**
     * Uses one area with weight 1000 for both focus and metering, then starts a focus pass. rect
     * must already be in the camera's -1000 to 1000 coordinate space, and any failure is only
     * logged.
     */
    public void touchFocus(Rect rect) {
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(rect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = mCamera.getParameters();
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            mCamera.setParameters(param);
            mCamera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("camerFaceActivity", "Unable to autofocus");
        }
    }

    /**
     * Transparent view layered over the preview that draws one fixed-size box per detected face
     * while haveFace is set.
     */
    private class DrawingView extends View {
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
                int mWidth = getWidth();
                int mHeight = getHeight();

                // The first face is drawn green and all others red.
                for (int d = 0; d < detectedFaces.length; d++) {
                    if (d == 0) {
                        drawingPaint.setColor(Color.GREEN);
                    } else {
                        drawingPaint.setColor(Color.RED);
                    }

                    int r = detectedFaces[d].rect.right;
                    int b = detectedFaces[d].rect.bottom;

                    // face coordinates range from -1000 to 1000; the preview is rotated by 90 degrees
                    int leftOffSet = -b + 1000;
                    int topOffSet = r + 1000;


                    // Maps the offsets from the 0 to 2000 range onto the view. For example, bottom
                    // 200 and right 500 in a 1080x1920 view give left (800 * 1080) / 2000 = 432
                    // and top (1500 * 1920) / 2000 - 153 = 1287.
                    int drawLeft = (leftOffSet * mWidth) / 2000;
                    int drawTop = (topOffSet * mHeight) / 2000 - ((mHeight * 8) / 100);

                    // Box size is fixed at 15 percent of view width and 12 percent of view height,
                    // 162x230 for that view, whatever the size of the face.
                    int drawWidth = (mWidth * 15) / 100;
                    int drawHeight = (mHeight * 12) / 100;


                    int drawRight = drawLeft + drawWidth;
                    int drawBottom = drawTop + drawHeight;

                    overlay.getInnerRect();

                    canvas.drawRect(drawLeft, drawTop, drawRight, drawBottom, drawingPaint);
                }


            } else {
                // Without a face the canvas is cleared, so earlier boxes vanish after the next
                // invalidate.
                canvas.drawColor(Color.TRANSPARENT);
            }
        }
    }
}
