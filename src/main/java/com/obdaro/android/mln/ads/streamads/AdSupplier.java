package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

/**
 * Supplies ads for the article stream. get() may block, so callers run it off the main thread.
 */
public interface AdSupplier {
    /**
     * @return the next ad, or absent when this supplier has none
     */
    Optional<StreamItem> get();
}
