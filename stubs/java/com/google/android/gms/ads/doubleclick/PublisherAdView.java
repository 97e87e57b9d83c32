// Stand-in for Google Mobile Ads (com.google.android.gms.ads.doubleclick); ad services are not rebuilt.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.view.View;

/** DFP banner view; the stand-in never fills. */
public class PublisherAdView extends View {
    private String mAdUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /** Reports no fill: the stand-in has no ad service behind it. */
    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherAdView", "No fill for ad unit " + mAdUnitId);
    }
}
