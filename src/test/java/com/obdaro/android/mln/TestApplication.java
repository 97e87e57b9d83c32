package com.obdaro.android.mln;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Stopwatch;

/**
 * The application under Robolectric, which builds a new one for every test in the same process: the
 * backend replacement runs before the app fetches its settings, the static start stopwatch is fresh,
 * and the shared executor, which a real process never terminates, outlives each test.
 */
public class TestApplication extends MobileLocalNews {

    @Override
    public void onCreate() {
        TestSupport.server();
        MobileLocalNews.STOPWATCH = Stopwatch.createUnstarted();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // MobileLocalNews.onTerminate shuts the shared executor down for good.
    }
}
