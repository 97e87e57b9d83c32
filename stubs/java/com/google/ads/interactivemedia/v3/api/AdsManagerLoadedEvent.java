// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

/** Hands on the AdsManager of loaded ads; the stand-in loads none. */
public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
