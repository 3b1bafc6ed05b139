package com.peltezo.aisfbb.thermal;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap to ESC/POS raster image.
 */
public class Utils {
    /**
     * GS v 0 raster bit image: a dark pixel (luminance under 128, not transparent) prints as a dot,
     * eight pixels a byte, most significant bit first.
     */
    public static byte[] decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes. Width 384 gives 48 bytes, width 100 gives 13.
        int rowBytes = (width + 7) / 8;
        byte[] image = new byte[8 + rowBytes * height];
        image[0] = 0x1D;
        image[1] = 0x76;
        image[2] = 0x30;
        // m = 0 selects normal size.
        image[3] = 0x00;
        // xL xH then yL yH, little-endian. Width is in bytes and height in dots, and values over
        // 65535 wrap.
        image[4] = (byte) rowBytes;
        image[5] = (byte) (rowBytes >> 8);
        image[6] = (byte) height;
        image[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Weights are in thousandths. Pure red gives 76, which prints as a dot.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    image[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return image;
    }
}
