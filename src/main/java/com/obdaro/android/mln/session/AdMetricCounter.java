package com.obdaro.android.mln.session;

/**
 * Counts of the ads a session has shown.
 */
public interface AdMetricCounter {
    int getBannerAdRotations();

    int getInterstitialsViewed();
}
