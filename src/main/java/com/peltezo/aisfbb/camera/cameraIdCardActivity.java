package com.peltezo.aisfbb.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * ID card capture: the camera screen with the ID-card frame of OverlayView over the preview; the
 * picture is cropped to that frame.
 */
public class cameraIdCardActivity extends cameraActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so mPreview exists. The frame is added at index 1, after the preview.
        super.onCreate(savedInstanceState);
        ((ViewGroup) mPreview.getParent()).addView(new OverlayView(this), 1);
    }

    @Override
    protected Bitmap crop(Bitmap picture) {
        // centred frame: 90% of the width by 62% of that, as OverlayView draws it
        int width = picture.getWidth() * 90 / 100;
        // A picture 1000 px wide gives a 900 x 558 frame, 50 px in from the left.
        int height = width * 62 / 100;
        // The picture must be at least 0.558 of its width tall, or createBitmap throws.
        return Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
    }
}
