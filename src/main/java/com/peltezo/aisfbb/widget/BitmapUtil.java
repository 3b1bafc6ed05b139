/*
 * A single shared instance converts between Bitmap, PNG bytes and NO_WRAP Base64; convertToBase64
 * goes through convertToByteArray.
 */
package com.peltezo.aisfbb.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Converts signature and card images between Bitmap, PNG bytes and Base64.
 */
public class BitmapUtil {
    private static final BitmapUtil instance = new BitmapUtil();

    public static BitmapUtil getInstance() {
        return instance;
    }

    public Bitmap convertToBitmap(byte[] bytes) {
        // BitmapFactory returns null for bytes it cannot decode; a null array throws on
        // bytes.length.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] convertToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG ignores the quality value of 100 and is always lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public String convertToBase64(Bitmap bitmap) {
        return Base64.encodeToString(convertToByteArray(bitmap), Base64.NO_WRAP);
    }
}
