package com.bririvan.sdk.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResourceUtils {
    public static String[] split(String text) {
        // Trailing empty parts are dropped: "a,b," gives [a, b], and "" gives [""].
        return text.split(",");
    }

    /**
     * Today as yyyy-MM-dd, the date part of the stored daily impression count.
     */
    public static String currentDate() {
        // Locale.US keeps the digits ASCII so a stored date matches in every locale; the day
        // follows the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The id of a resource in the app's own package, or 0 when the app lacks it.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
