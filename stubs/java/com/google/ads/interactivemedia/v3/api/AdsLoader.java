// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/** Loads ads for a request. The stand-in answers every request with an ad error, on the main thread. */
public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final Handler mHandler;
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();

    AdsLoader(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    /** No ads ever load, so the listener is never called. */
    public void addAdsLoadedListener(AdsLoadedListener listener) {
    }

    public void requestAds(AdsRequest request) {
        final AdErrorEvent event = new AdErrorEvent(new AdError("No ads are served for " + request.getAdTagUrl()));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }

    /** Content has ended; with no ads loaded there is no postroll to schedule. */
    public void contentComplete() {
    }
}
