package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

/**
 * Passes requests to its supplier until the supplier fails once (no ad or an exception); from then
 * on it returns absent without asking.
 */
public class ShutoffAdSupplier implements AdSupplier {
    private static final String TAG = ShutoffAdSupplier.class.getSimpleName();
    private final AdSupplier mSupplier;
    private boolean mShutoff = false;

    private ShutoffAdSupplier(AdSupplier supplier) {
        mSupplier = supplier;
    }

    public static AdSupplier shutoffOnFail(AdSupplier supplier) {
        return new ShutoffAdSupplier(supplier);
    }

    @Override
    public synchronized Optional<StreamItem> get() {
        if (mShutoff) {
            return Optional.absent();
        }
        Optional<StreamItem> item;
        try {
            item = mSupplier.get();
        } catch (RuntimeException e) {
            Log.d(TAG, "supplier failed: " + e);
            item = Optional.absent();
        }
        mShutoff = !item.isPresent();
        return item;
    }
}
