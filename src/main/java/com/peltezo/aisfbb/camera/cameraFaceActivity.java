package com.peltezo.aisfbb.camera;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Face photo: the camera screen with the face frame of OverlayViewFace over the preview.
 */
public class cameraFaceActivity extends cameraActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so mPreview exists. The overlay then goes at index 1, after the preview.
        super.onCreate(savedInstanceState);
        ((ViewGroup) mPreview.getParent()).addView(new OverlayViewFace(this), 1);
    }
}
