package com.obdaro.android.mln.paywall;

import com.obdaro.android.common.Log;
import com.google.common.base.Strings;

/**
 * Picks the paywall for the configured paywall type.
 */
public final class PaywallFactory {
    private static final String TAG = PaywallFactory.class.getSimpleName();

    private PaywallFactory() {
    }

    /**
     * An unset type means no paywall; the app knows no other paywall type, so any other value is
     * logged and also yields no paywall.
     */
    public static Paywall getPaywall(String paywallType) {
        if (!Strings.isNullOrEmpty(paywallType)) {
            Log.w(TAG, "Unknown paywall type " + paywallType + ", running without a paywall");
        }
        return Paywall.NONE;
    }
}
