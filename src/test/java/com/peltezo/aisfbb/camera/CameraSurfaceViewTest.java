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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A touch on the camera surface focuses the hosting screen's camera on the touched spot. */
@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {

    @Test
    public void touchReachesTheHostingScreensTouchFocus() {
        Class<?>[] screens = {cameraActivity.class, cameraIdCardActivity.class, cameraFaceActivity.class,
                FaceTrackerActivity.class, cameraPassPortActivity.class, cameraAlienActivity.class};
        for (Class<?> type : screens) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
            screen.findViewById(R.id.CameraView).dispatchTouchEvent(down);
            Camera camera = screen instanceof cameraActivity ? ((cameraActivity) screen).mCamera
                    : screen instanceof cameraPassPortActivity ? ((cameraPassPortActivity) screen).mCamera
                    : ((cameraAlienActivity) screen).mCamera;
            assertTrue(type.getSimpleName(), shadowOf(camera).hasRequestedAutoFocus());
            assertEquals(type.getSimpleName(), new Rect(100, 200, 100, 200), camera.getParameters().getFocusAreas().get(0).rect);
        }
    }
}
