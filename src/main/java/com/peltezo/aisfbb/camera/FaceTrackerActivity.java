package com.peltezo.aisfbb.camera;

/**
 * The face camera under the name CameraSurfaceView also knows it by.
 */
public class FaceTrackerActivity extends cameraFaceActivity {
}
