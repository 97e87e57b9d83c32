/*
 * Keeps running totals for a session by matching the events and activity creations it receives.
 * The getters read the counts at any time.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;

import com.obdaro.android.mln.ads.AdNetworkType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts what a session visits: categories, subcategories, articles viewed, and the interstitial
 * ad activities of the ad networks.
 */
public class CounterRecorder extends BaseEventRecorder {
    /**
     * AtomicInteger lets the recorder callbacks and the getters run on different threads without
     * losing increments.
     */
    private final AtomicInteger mCategoriesVisited = new AtomicInteger();
    private final AtomicInteger mSubcategoriesVisited = new AtomicInteger();
    private final AtomicInteger mArticlesViewed = new AtomicInteger();
    private final AtomicInteger mInterstitialsViewed = new AtomicInteger();

    @Override
    public void onEvent(Event event) {
        // Only category opens, subcategory opens and article-viewed content events are counted. A
        // media-played ContentEvent falls through every branch and counts nothing.
        if (event instanceof OpenCategoryEvent) {
            mCategoriesVisited.incrementAndGet();
        } else if (event instanceof OpenSubcategoryEvent) {
            mSubcategoriesVisited.incrementAndGet();
        } else if (event instanceof ContentEvent && ContentEvent.ACTION_ARTICLE_VIEWED
                .equals(((ContentEvent) event).getEventAction())) {
            mArticlesViewed.incrementAndGet();
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // An ad network's activity being created counts as one interstitial viewed.
        // getCanonicalName can return null for anonymous or local classes, and that null goes to
        // the lookup as it is.
        if (AdNetworkType.getTypeForActivity(activity.getClass().getCanonicalName()) != null) {
            mInterstitialsViewed.incrementAndGet();
        }
    }

    public int getArticlesViewed() {
        return mArticlesViewed.get();
    }

    /**
     * Banners never fill, so no rotation is ever recorded.
     */
    public int getBannerAdRotations() {
        return 0;
    }

    public int getCategoriesVisited() {
        return mCategoriesVisited.get();
    }

    public int getInterstitialsViewed() {
        return mInterstitialsViewed.get();
    }

    public int getSubcategoriesVisited() {
        return mSubcategoriesVisited.get();
    }
}
