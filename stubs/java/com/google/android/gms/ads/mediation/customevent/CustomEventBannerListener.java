// Stand-in for Google Mobile Ads mediation (com.google.android.gms.ads.mediation.customevent);
// ad services are not rebuilt.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/** The mediation host's side of a banner adapter. */
public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
