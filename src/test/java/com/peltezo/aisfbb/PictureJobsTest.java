/*
 * Plays each picture-producing feature of MainActivity end to end. A bridge method starts a
 * screen, the test runs that screen with Robolectric, feeds it a generated JPEG and hands the
 * result back. It then decodes the picture from the javascript: callback the page received and
 * checks the picture's size. JpegCamera replaces the camera hardware through static fields: jpeg
 * is the next shot, focusing is the camera waiting for an autofocus answer, and busy makes open
 * fail. RegionDecoder and the Gallery content provider complete the environment for region
 * decoding and gallery picks.
 */
package com.peltezo.aisfbb;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.peltezo.aisfbb.camera.CameraPreview;
import com.peltezo.aisfbb.camera.CaptureIDActivity;
import com.peltezo.aisfbb.camera.cameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera screens, ID capture, gallery and barcode scanner hand their pictures to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, PictureJobsTest.JpegCamera.class, PictureJobsTest.RegionDecoder.class})
public class PictureJobsTest {

    @Test
    public void cameraScreensReturnTheirFrameTurnedToPortrait() throws Exception {
        // Each row gives the bridge method, then the result's width and height for a landscape
        // 1600x1200 shot, then for a portrait 1200x1600 shot.
        Page page = new Page();
        // bridge method, then the picture size from a 1600x1200 and from a 1200x1600 shot
        Object[][] jobs = {{"takePhotoFromCamera", 600, 800, 800, 1067}, {"cropPhotoFromCamera", 540, 334, 720, 446},
                {"cropPassPortFromCamera", 540, 386, 720, 508}, {"cropAlienFromCamera", 540, 386, 720, 508},
                {"takeFacePhoto", 600, 800, 800, 1067}};
        for (Object[] job : jobs) {
            for (int shot = 0; shot < 2; shot++) {
                // The bridge methods take no arguments and are called by name, so all five share
                // one loop.
                MainActivity.class.getMethod((String) job[0]).invoke(page.main);
                Intent sent = page.started();
                // The screen class is read from the started intent's component, so each job runs
                // whichever camera screen its bridge method chose.
                Activity screen = Page.screen(Class.forName(sent.getComponent().getClassName()).asSubclass(Activity.class), sent).get();
                // The shot is set before the snap, since the JpegCamera shadow hands the current
                // jpeg to the picture callback during takePicture.
                JpegCamera.jpeg = shot == 0 ? jpeg(1600, 1200) : jpeg(1200, 1600);
                screen.getClass().getMethod("onSnapClick", View.class).invoke(screen, (View) null);
                // Callbacks are counted before the result is handed back, so assertPicture checks
                // for exactly one new callback.
                int seen = page.callbacks().size();
                page.handBack(sent, screen);
                // The expected size is picked by shot: for shot 1, job[3] and job[4]. For
                // takePhotoFromCamera, a 1200x1600 shot must give 800x1067.
                assertPicture(job[0] + " shot " + shot, page, seen, "onCropPhotoCallback", "camera", (int) job[1 + 2 * shot], (int) job[2 + 2 * shot]);
            }
        }
    }

    @Test
    public void captureIdReturnsTheFullFrameOfLandscapeAndPortraitShots() throws Exception {
        Page page = new Page();
        // A landscape and a portrait shot must both come back as the same 600x640 full-frame
        // picture.
        for (byte[] shot : new byte[][]{jpeg(1600, 1200), jpeg(1200, 1600)}) {
            page.main.cropBorderPhotoFromCamera();
            Intent sent = page.started();
            CaptureIDActivity screen = Page.screen(CaptureIDActivity.class, sent).get();
            capture(screen, shot);
            screen.findViewById(R.id.imageButtonOK).performClick();
            int seen = page.callbacks().size();
            page.handBack(sent, screen);
            assertPicture("IMAGE_FULL", page, seen, "onCaptureIDCallback", "camera", 600, 640);
        }
    }

    @Test
    public void captureIdOpensTheCameraAgainWhenItsSurfaceComesBackAndScreensWithoutACameraQuit() throws Exception {
        Page page = new Page();
        page.main.cropBorderPhotoFromCamera();
        Intent sent = page.started();
        CaptureIDActivity screen = Page.screen(CaptureIDActivity.class, sent).get();
        CameraPreview preview = screen.findViewById(R.id.preview);
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder();
        // Destroying and recreating the preview surface stands for the app leaving and returning
        // to the foreground. The capture afterwards proves the camera was opened again.
        preview.surfaceDestroyed(surface);
        preview.surfaceCreated(surface);
        capture(screen, jpeg(1600, 1200));
        screen.findViewById(R.id.imageButtonOK).performClick();
        int seen = page.callbacks().size();
        page.handBack(sent, screen);
        assertPicture("after the background", page, seen, "onCaptureIDCallback", "camera", 600, 640);

        // While busy is set, Camera.open throws, and every camera screen must finish at once. busy
        // is static, so finally resets it for later tests.
        JpegCamera.busy = true;
        try {
            for (String job : new String[]{"cropBorderPhotoFromCamera", "takePhotoFromCamera", "cropPassPortFromCamera", "cropAlienFromCamera"}) {
                MainActivity.class.getMethod(job).invoke(page.main);
                Intent started = page.started();
                assertTrue(job, Page.screen(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).get().isFinishing());
            }
        } finally {
            JpegCamera.busy = false;
        }
    }

    @Test
    public void galleryImageIsTurnedAndScaled() throws Exception {
        Page page = new Page();
        // Registers Gallery under the "media" authority, so the content URI handed back below is
        // answered by Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Each row gives the source width and height, then the expected result: 1600x900 gives
        // 600x1067, and 900x1600 gives 600x800.
        int[][] pictures = {{1600, 900, 600, 1067}, {900, 1600, 600, 800}};
        for (int[] p : pictures) {
            Gallery.path = file(p[0], p[1]);
            page.main.onSelectImageFromGallery();
            Intent sent = page.started();
            assertEquals(Intent.ACTION_PICK, sent.getAction());
            int seen = page.callbacks().size();
            // Gallery.query ignores the URI, so the row number in it does not matter; only
            // Gallery.path decides the image.
            shadowOf(page.main).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            assertPicture("gallery", page, seen, "onSelectImageFromGalleryCallback", "image", p[2], p[3]);
        }
    }

    @Test
    public void scannedBarcodeComesBackWithItsImage() throws Exception {
        Page page = new Page();
        page.main.scanBarcode();
        Intent sent = page.started();
        assertEquals("com.google.zxing.client.android.SCAN", sent.getAction());
        // The scanner result carries the code, its format and the path of a 1600x1200 image file.
        shadowOf(page.main).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8850999320021")
                .putExtra("SCAN_RESULT_FORMAT", "EAN_13").putExtra("SCAN_RESULT_IMAGE_PATH", file(1600, 1200)));
        // The callback receives one string argument holding barcode, format and base64 elements;
        // the image in it must be 800x600.
        String packet = Page.arguments(page.last("onBarcodeCallback")).get(0);
        assertTrue(packet, packet.startsWith("<barcode>8850999320021</barcode><format>EAN_13</format><base64>"));
        assertPicture("barcode", packet, "base64", 800, 600);
    }

    @Test
    public void cancelledScreensAndEarlyTapsGiveNoPicture() throws Exception {
        Page page = new Page();
        page.main.scanBarcode();
        shadowOf(page.main).receiveResult(page.started(), Activity.RESULT_CANCELED, null);
        // A cancelled scan still calls onCallback, with no arguments.
        assertEquals("javascript:onCallback()", page.last("onCallback"));

        page.main.takePhotoFromCamera();
        Intent sent = page.started();
        cameraActivity camera = Page.screen(cameraActivity.class, sent).get();
        camera.onCancelClick(null);
        page.handBack(sent, camera);
        // A cancelled camera screen gives no onCropPhotoCallback at all.
        assertNull(page.last("onCropPhotoCallback"));

        page.main.cropBorderPhotoFromCamera();
        CaptureIDActivity screen = Page.screen(CaptureIDActivity.class, page.started()).get();
        View ok = screen.findViewById(R.id.imageButtonOK);
        ok.performClick();
        // OK tapped before any capture must leave the screen open.
        assertFalse("OK before a capture", screen.isFinishing());
        capture(screen, jpeg(1600, 1200));
        assertEquals(View.VISIBLE, ok.getVisibility());
        screen.findViewById(R.id.imageButtonCancel).performClick();
        // Retake hides OK again and shows the start-preview button, so OK after a retake must also
        // leave the screen open.
        assertEquals(View.GONE, ok.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.startcamerapreview).getVisibility());
        ok.performClick();
        assertFalse("OK after a retake", screen.isFinishing());
    }

    /** The surface comes up, the capture button is tapped, the lens focuses and the camera takes the shot. */
    private static void capture(CaptureIDActivity screen, byte[] shot) {
        CameraPreview preview = screen.findViewById(R.id.preview);
        // The holder returns a real Surface, and the preview is given a 1080x1920 RGBA surface
        // size.
        preview.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        }, PixelFormat.RGBA_8888, 1080, 1920);
        // Tapping start begins the capture, which goes through autoFocus; the JpegCamera shadow
        // records that camera in focusing.
        screen.findViewById(R.id.startcamerapreview).performClick();
        // The shot must be set before the autofocus answer, because the picture is taken once
        // focusing succeeds.
        JpegCamera.jpeg = shot;
        shadowOf(JpegCamera.focusing).invokeAutoFocusCallback(true, JpegCamera.focusing);
    }

    /** The one callback since the page had seen `seen` of them is the named one, with a picture of that size. */
    private static void assertPicture(String what, Page page, int seen, String callback, String tag, int width, int height) {
        List<String> calls = page.callbacks();
        // Exactly one callback may follow the seen earlier ones, and it must be the named
        // callback.
        assertEquals(what, seen + 1, calls.size());
        assertTrue(calls.get(seen), calls.get(seen).startsWith("javascript:" + callback + "("));
        assertPicture(what, calls.get(seen), tag, width, height);
    }

    private static void assertPicture(String what, String call, String tag, int width, int height) {
        // The base64 text lies between <tag> and </tag>; adding tag.length() + 2 skips the '<' and
        // '>' around the opening tag, for "camera" 8 characters.
        String packet = call.substring(call.indexOf("<" + tag + ">") + tag.length() + 2, call.indexOf("</" + tag + ">"));
        byte[] jpeg = Base64.decode(packet, Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Width and height are compared as one "WxH" string, so a failure message shows both
        // dimensions.
        assertEquals(what, width + "x" + height, picture.getWidth() + "x" + picture.getHeight());
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is left blank; only its size matters to the checks.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String file(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        // The file is removed when the JVM exits. Its path is what Gallery returns and what the
        // scanner result names.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(width, height));
        }
        return file.getPath();
    }

    /** The camera hardware: takePicture hands the JPEG callback the shot set here; autoFocus waits to be answered; a busy camera does not open. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so the shot set by the test is the one any camera instance returns; it persists
         * between tests until replaced.
         */
        static byte[] jpeg;
        /**
         * The last camera asked to autofocus; capture answers its callback through this.
         */
        static Camera focusing;
        static boolean busy;
        @RealObject Camera camera;

        @Implementation
        protected static Camera open() {
            // Opening fails as a real camera does when another client holds it; this is what makes
            // the camera screens quit.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
            // The shot is delivered synchronously to the JPEG callback with the static jpeg; the
            // shutter, raw and postview callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, camera);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // The three-callback form passes no postview callback to the four-callback one, so
            // both forms deliver the same shot.
            takePicture(shutter, raw, null, jpegCallback);
        }

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            super.autoFocus(callback);
            // Recorded after the super call keeps the callback, so invokeAutoFocusCallback on this
            // camera reaches the app's callback.
            focusing = camera;
        }
    }

    /** Android decodes a region with null options as with default ones; the legacy graphics shadow does not. */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // Null options are replaced by a fresh default BitmapFactory.Options before the legacy
            // shadow decodes.
            return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
        }
    }

    /** The gallery app: the picked row's DATA column names the image file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before each pick; every query answers with this path.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row has one value, so callers must ask for exactly one column, whose value is
            // then the file path.
            MatrixCursor row = new MatrixCursor(columns);
            row.addRow(new Object[]{path});
            return row;
        }

        /**
         * onCreate returns true so Robolectric can set the provider up. The write methods change
         * nothing and report nothing done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
