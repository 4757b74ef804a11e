package com.bririvan.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's string preferences, in one file; init must be called with a context first.
 */
public class PreferenceUtils {
    private static Context appContext;

    public static void init(Context context) {
        // Keeping the application context avoids holding on to an activity.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        // Before init, appContext is null and every read or write throws NullPointerException.
        return appContext.getSharedPreferences("dpush", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return preferences().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply writes to disk later, but a read right after already sees the new value.
        preferences().edit().putString(key, value).apply();
    }
}
