package com.peltezo.aisfbb;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept across starts: the web address, the network printer address and the reader name.
 */
public class UserSettings {
    private final SharedPreferences preferences;

    public UserSettings(Context context) {
        // MODE_PRIVATE file "user-settings". Renaming it drops the settings already saved.
        preferences = context.getSharedPreferences("user-settings", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // A missing key gives "", never null.
        return preferences.getString(key, "");
    }

    public void set(String key, String value) {
        // apply() writes in the background, but get() sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
