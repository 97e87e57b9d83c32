// Stand-in for InMobi's native ads (an outside ad service, not rebuilt): this supplier never fills.
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

public class InMobiStreamAdSupplier implements AdSupplier {

    public InMobiStreamAdSupplier(Context context) {
    }

    @Override
    public Optional<StreamItem> get() {
        return Optional.absent();
    }
}
