package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.os.Bundle;

import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.common.Log;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Custom event banner that serves AdMarvel ads through mediation; the server parameter is the
 * AdMarvel site id. Results reach the mediation listener through {@code CustomAdMarvelAdapter$2}.
 * This class must declare no anonymous or inner classes: javac would name them
 * CustomAdMarvelAdapter$1, $2, ... and clash with that top-level class.
 */
public class CustomAdMarvelAdapter implements CustomEventBanner {

    public static final String TAG = CustomAdMarvelAdapter.class.getSimpleName();

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(
            final Context context,
            final CustomEventBannerListener listener,
            final String serverParameter,
            final AdSize adSize,
            final MediationAdRequest mediationAdRequest,
            final Bundle clientSpecificInfo) {
        // Must be called on the main thread because it creates a view.
        Preconditions.checkOnMainThread();
        final AdMarvelView adView = new AdMarvelView(context);
        adView.setListener(new CustomAdMarvelAdapter$2(this, listener, adView));
        Log.d(TAG, "AdMarvel ad requested for site: " + serverParameter);
        adView.requestNewAd(serverParameter);
    }
}
