package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

/**
 * Passes requests to its supplier until that supplier has given {@code limit} ads; after that it
 * returns absent without asking.
 */
public class LimitingProxyAdSupplier implements AdSupplier {
    private final AdSupplier mSupplier;
    private final int mLimit;
    private int mSupplied = 0;

    private LimitingProxyAdSupplier(AdSupplier supplier, int limit) {
        mSupplier = supplier;
        mLimit = limit;
    }

    public static AdSupplier limitSupplier(AdSupplier supplier, int limit) {
        return new LimitingProxyAdSupplier(supplier, limit);
    }

    @Override
    public synchronized Optional<StreamItem> get() {
        if (mSupplied >= mLimit) {
            return Optional.absent();
        }
        final Optional<StreamItem> item = mSupplier.get();
        if (item.isPresent()) {
            mSupplied++;
        }
        return item;
    }
}
