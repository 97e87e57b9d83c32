/*
 * Sends each app log call straight to android.util.Log with the same tag, message and throwable,
 * so output and level filtering follow the platform.
 */
package com.obdaro.android.common;

/**
 * The app's logging entry point; it hands each call to {@link android.util.Log}.
 */
public final class Log {

    private Log() {}

    /**
     * Uses the platform's own check for this tag and level, so a caller can skip building a costly
     * message when that level is off.
     */
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
