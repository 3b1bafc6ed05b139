/*
 * Checks every screen type in SCREENS in two ways. First, a touch-down on the CameraView must make
 * the screen's camera request autofocus, with a focus area at the touched point. Second, across
 * the lifecycle a screen must keep the camera it opened in onCreate through start and resume,
 * release it on pause, and hold a previewing camera again after resume. The private camera helper
 * reads the public mCamera field from whichever screen class declares it.
 */
package com.peltezo.aisfbb.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.peltezo.aisfbb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A touch on the camera surface focuses the hosting screen's camera on the touched spot; a paused screen frees its camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {

    /**
     * Both tests loop over these six types and pass getSimpleName as each assertion message, so a
     * failure names the screen.
     */
    private static final Class<?>[] SCREENS = {cameraActivity.class, cameraIdCardActivity.class, cameraFaceActivity.class,
            FaceTrackerActivity.class, cameraPassPortActivity.class, cameraAlienActivity.class};

    @Test
    public void touchReachesTheHostingScreensTouchFocus() {
        for (Class<?> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            // A down event at x 100, y 200; the expected focus rectangle is the zero-sized
            // Rect(100, 200, 100, 200) at exactly that point.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
            screen.findViewById(R.id.CameraView).dispatchTouchEvent(down);
            Camera camera = camera(screen);
            assertTrue(type.getSimpleName(), shadowOf(camera).hasRequestedAutoFocus());
            // Only the first focus area is compared.
            assertEquals(type.getSimpleName(), new Rect(100, 200, 100, 200), camera.getParameters().getFocusAreas().get(0).rect);
        }
    }

    @Test
    public void screensKeepTheCameraOfTheirStartAndFreeItWhilePaused() {
        for (Class<?> type : SCREENS) {
            String name = type.getSimpleName();
            // Only created here, so the camera read next is the one opened during creation;
            // assertSame after start and resume proves the screen kept that instance.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).create();
            Camera opened = camera(screen.get());
            assertSame(name, opened, camera(screen.start().resume().get()));
            screen.pause();
            // Release is checked on the camera from the start, while the camera after resume is
            // read again and may be a new object.
            assertTrue(name, shadowOf(opened).isReleased());
            Camera back = camera(screen.resume().get());
            assertTrue(name, !shadowOf(back).isReleased() && shadowOf(back).isPreviewing());
            // mFaceListener is read by reflection: the resumed camera must have a face listener
            // exactly when the first one had one, so face-tracking screens set it again on resume.
            assertEquals(name, ReflectionHelpers.getField(opened, "mFaceListener") != null, ReflectionHelpers.getField(back, "mFaceListener") != null);
        }
    }

    /**
     * A screen that is neither a cameraActivity nor a cameraPassPortActivity is cast to
     * cameraAlienActivity, so each entry in SCREENS must be one of these three classes or extend
     * one, or a ClassCastException ends the test.
     */
    private static Camera camera(Activity screen) {
        return screen instanceof cameraActivity ? ((cameraActivity) screen).mCamera
                : screen instanceof cameraPassPortActivity ? ((cameraPassPortActivity) screen).mCamera
                : ((cameraAlienActivity) screen).mCamera;
    }
}
