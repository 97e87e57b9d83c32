package com.obdaro.android.tools.data;

import android.os.Looper;

/**
 * Checks on which thread the caller runs.
 */
public final class Preconditions {

    private Preconditions() {}

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void checkOnMainThread() {
        checkOnMainThread("Must be called on the main thread");
    }

    /** @throws IllegalStateException off the main thread */
    public static void checkOnMainThread(String message) {
        if (!onMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    /** @throws IllegalStateException on the main thread */
    public static void checkNotMainThread(String message) {
        if (onMainThread()) {
            throw new IllegalStateException(message);
        }
    }
}
