package com.obdaro.android.mln.session;

/**
 * Counts of the content a session has visited.
 */
public interface MLNMetricCounter {
    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
