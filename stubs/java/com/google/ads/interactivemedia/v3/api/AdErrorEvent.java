// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

/** Reports an ad error to the AdErrorListeners. */
public class AdErrorEvent {

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final AdError mError;

    public AdErrorEvent(AdError error) {
        mError = error;
    }

    public AdError getError() {
        return mError;
    }
}
