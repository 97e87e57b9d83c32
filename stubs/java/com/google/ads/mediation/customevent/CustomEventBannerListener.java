// Stand-in for the older Google AdMob mediation API (com.google.ads.mediation.customevent);
// ad services are not rebuilt.
package com.google.ads.mediation.customevent;

import android.view.View;

/** The mediation host's side of a banner adapter; failures carry no error code. */
public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();
}
