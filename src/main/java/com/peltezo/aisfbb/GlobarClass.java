/*
 * Passes Base64 text between screens through static fields, which live as long as the process, so
 * each job overwrites the last. It also holds helpers the screens share: JPEG to Base64, bitmap
 * rotation, card dates, screen size and dialogs.
 */
package com.peltezo.aisfbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Values the screens hand to each other (the picture or document of the last job) and helpers they share.
 */
public class GlobarClass {
    /**
     * PrintPdfFromUrlActivity stores the fetched PDF here and SignatureActivity stores the
     * signature's PNG, both as NO_WRAP Base64.
     */
    public static String base64Str = "";
    public static String base64StrShow = "";

    public static String ImgTo64BaseString(Context context, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so the Base64 carries an approximation of the pixels, not
        // the exact ones.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap, and turning by 90 or 270 degrees swaps the sides, e.g. 640x480
        // becomes 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A yyyyMMdd card date becomes dd-MM-yyyy, e.g. 25300115 gives 15-01-2530; any other value comes
     * back unchanged.
     */
    public static String formatDate(String date) {
        if (date == null || !date.matches("\\d{8}")) return date;
        return date.substring(6) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void displayDialog(final Activity context, final String message) {
        // Posts the work to the UI thread, so callers on any thread may use it.
        context.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setMessage(message);
                // Only OK closes it, since back and outside touches are ignored.
                alert.setCancelable(false);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
    }

    public static void exitApp(final Activity activity) {
        // Only the positive button finishes the activity; the negative one just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Ais FBB")
                .setMessage("ต้องการออกจากโปรแกรม?")
                .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("ยกเลิก", null)
                .show();
    }
}
