/*
 * Returns two values about this device for reader events: the Android ID held in secure settings,
 * and the Android release number after the word "Android ".
 */
package com.peltezo.acs_idcard.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about this device for the reader events.
 */
public class Utils {
    public static String getMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }
}
