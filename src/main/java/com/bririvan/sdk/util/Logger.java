package com.bririvan.sdk.util;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class it was made for.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Tests find the logs by these tags, such as "ErrorReporter" or "DPush".
     */
    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }
}
