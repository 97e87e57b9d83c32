/*
 * Models the page's ad slot events as three subclasses of one immutable value that carries only an
 * optional ad id. A receiver tells the kinds apart by class, and toString shows the id for
 * logging.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.MoreObjects;

/** The page's ad slot: ready for an ad, or an ad shown or clicked. */
public class AdSignal {

    private final String mAdId;

    /**
     * Package-private, so only the nested kinds below create signals.
     */
    AdSignal(String adId) {
        mAdId = adId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("adId", mAdId).toString();
    }

    public static class ReadyAdSignal extends AdSignal {
        public ReadyAdSignal() {
            // A ready slot has no ad yet, so its id is null and toString shows adId=null.
            super(null);
        }
    }

    public static class ShownAdSignal extends AdSignal {
        public ShownAdSignal(String adId) {
            super(adId);
        }
    }

    public static class ClickedAdSignal extends AdSignal {
        public ClickedAdSignal(String adId) {
            super(adId);
        }
    }
}
