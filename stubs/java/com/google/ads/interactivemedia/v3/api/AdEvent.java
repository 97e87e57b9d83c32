// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

/** An event of a loaded ad; the stand-in loads none, so it sends none. */
public interface AdEvent {

    enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, PAUSED, RESUMED, ALL_ADS_COMPLETED
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    AdEventType getType();
}
