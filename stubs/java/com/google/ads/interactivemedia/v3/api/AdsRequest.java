// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/** A request for the ads of one ad tag. */
public class AdsRequest {
    private String mAdTagUrl;

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return mAdTagUrl;
    }

    /** No ad is ever played, so neither the container nor the progress provider is kept. */
    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
    }

    public void setContentProgressProvider(ContentProgressProvider provider) {
    }
}
