// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Banner view for the ad at a request URL. It never fills: each request reports "no ad" to the
 * listener on the main thread.
 */
public class AdView extends View {
    private final String mUrl;
    private AdListener mAdListener;
    private AdRequest mAdRequest;
    private boolean mPaused;

    public AdView(Context context, String url) {
        super(context);
        mUrl = url;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Ads never show here, so there are no clicks to report. */
    public void setAdClickedListener(AdClickedListener listener) {
    }

    public void requestAd(AdRequest request) {
        mAdRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onNoAdReturned(new AdResponse());
                }
            }
        });
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public String getUrl() {
        return mUrl;
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }
}
