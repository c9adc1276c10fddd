/*
 * Thin wrapper over one private preferences file opened through the application context, so any
 * Context passed in reaches the same store. Keys that were never stored read as null or false.
 */
package com.meldarex.mobile.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The launcher's own settings, in the "configlauncher" preferences file. */
public class SharedPreferenceCore {
    private static final String PREFERENCES = "configlauncher";

    /** Null when the key was never stored. */
    public String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public void setString(Context context, String key, String value) {
        // commit() writes synchronously before returning, so a read that follows sees the new
        // value.
        preferences(context).edit().putString(key, value).commit();
    }

    public boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
