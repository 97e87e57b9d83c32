package com.obdaro.android.common;

import android.os.AsyncTask;

public final class TaskUtils {

    private TaskUtils() {}

    /** Runs the task on the shared thread pool, so it does not wait behind other tasks. */
    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
