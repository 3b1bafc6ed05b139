/*
 * Shows a live portrait camera preview and, when the user snaps, turns the JPEG into an
 * 800-pixel-wide portrait bitmap. Its Base64 form is stored in GlobarClass.base64Str before the
 * screen finishes with RESULT_OK. The camera is opened in onCreate, bound and configured in
 * surfaceChanged, restarted in onResume and released in onPause, so mCamera is null between
 * onPause and the next onResume. surfaceChanged picks preview and picture sizes with
 * getOptimalPreviewSize and sets the flash, white balance and focus modes the device lists. crop
 * lets a subclass cut the final image before it is encoded.
 */
package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;

import java.util.ArrayList;
import java.util.List;

public class cameraActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback, Camera.PreviewCallback
{
    /**
     * Opened in onCreate or onResume and set to null by onPause; each camera call below assumes it
     * is open at that moment.
     */
    Camera mCamera;
    CameraSurfaceView mPreview;

    /**
     * Full-size bitmap decoded from the most recent onPictureTaken.
     */
    Bitmap img;

    /**
     * Used after startPreview in surfaceChanged and after touchFocus; a successful focus run is
     * ended with cancelAutoFocus, and a failed one is left as it is.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                mCamera.cancelAutoFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mPreview = findViewById(R.id.CameraView);
        mPreview.getHolder().addCallback(this);
        mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreview.setActivity(this);
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // e.g. the camera permission was denied
            Toast.makeText(this, "Camera broken, quitting :(", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResume()
    {
        Log.d("System","onResume");
        super.onResume();

        try {
            // The preview is started on every resume, on the camera onCreate opened or on a new
            // one after onPause released it, so the screen comes back live.
            if (mCamera == null)
            {
                mCamera = Camera.open();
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
        try {
            // This activity is both the shutter callback and the JPEG callback, and the raw and
            // postview callbacks are not requested, so onPictureTaken receives JPEG bytes. Any
            // exception from the call is dropped and the preview keeps running.
            mCamera.takePicture(this, null, null, this);

        } catch (Exception e) {
        }
    }

    @Override
    public void onShutter()
    {

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        try {
            Bitmap resizeBM = null;
            Bitmap myBitmap = null;
            img = null;
            img = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The output is always 800 pixels wide before rotation and keeps the capture's aspect
            // ratio. For a 1600x1200 capture the ratio is 1.333, so the height is round(800 /
            // 1.333) = 600.
            int width = 800;
            float aspectRatio = img.getWidth() /
                    (float) img.getHeight();
            int height = Math.round(width / aspectRatio);

            // A landscape capture is scaled and then turned 90 degrees to portrait, so the 800x600
            // example becomes 600x800. A portrait capture such as 1200x1600 is only scaled, to
            // 800x1067.
            if (img.getWidth() > img.getHeight()) {
                myBitmap = Bitmap.createScaledBitmap(img, width, height, false);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                resizeBM = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            } else {
                resizeBM = Bitmap.createScaledBitmap(img, width, height, false);
            }

            // The image reaches the caller through this static field, not through the intent,
            // whose image extra is left empty.
            GlobarClass.base64Str = GlobarClass.ImgTo64BaseString(this, crop(resizeBM));
            Bundle bundle = new Bundle();
            bundle.putString("status", "done");
            bundle.putString("image", "");
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(Activity.RESULT_OK, mIntent);
            finish();
        }

        catch (Exception e)
        {
            e.printStackTrace();
            // takePicture stopped the preview; it runs again so the user can retake the photo.
            mCamera.startPreview();
        }

    }

    /** The part of the portrait picture that is handed back; screens with a frame override it. */
    protected Bitmap crop(Bitmap picture)
    {
        return picture;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w,int h)
    {
        // Runs whenever the surface size changes. The settings are built on the current parameters
        // and applied in one setParameters call.
        Camera.Parameters params = mCamera.getParameters();

        params.setPreviewFrameRate(20);
        params.setJpegQuality(90);
        params.setRotation(90);
        params.set("orientation", "portrait");

        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        List<Camera.Size> sizePictures = params.getSupportedPictureSizes();

        // Both sizes are matched to the screen's aspect ratio, not to its pixel count.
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
                }
                else if(Focuses.contains(Camera.Parameters.FOCUS_MODE_FIXED))
                {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }

            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            mCamera.setParameters(params);
        } catch(Exception e)
        {
            // If any optional setting is rejected, fresh parameters are read and only the frame
            // rate, JPEG quality, rotation and orientation are applied, so the sizes chosen above
            // are not used on this path.
            e.printStackTrace();

            params = mCamera.getParameters();

            params.setPreviewFrameRate(20);
            params.setJpegQuality(90);
            params.setRotation(90);
            params.set("orientation", "portrait");
            mCamera.setParameters(params);
        }

        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(cameraActivity.this);
        mCamera.startPreview();

        try {
            // startFaceDetection throws on devices without face detection. The toast is then shown
            // and autoFocus is not called, because it comes after it.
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
        // The target is height over width because the screen is held in portrait while camera
        // sizes are listed landscape, as width over height. A 1080x1920 screen gives 1.778, so a
        // 1920x1080 size (1.778) beats a 1280x960 size (1.333).
        double targetRatio = (double) h / w;

        // A null list yields null, and an empty list also yields null because the loop never runs.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            double diff = Math.abs(ratio - targetRatio);

            // Strict less-than keeps the first size among equal ratios, so list order decides
            // ties.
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
            // Binds the camera to the surface once the surface exists; the same call in onResume
            // covers resumes where the surface is already there.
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
            // Weight 1000 is the top of the range the camera API accepts, and the rectangle is
            // expected in the API's -1000 to 1000 sensor coordinates. The same area drives both
            // focus and metering before a focus run starts.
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
