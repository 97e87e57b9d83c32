/*
 * Bridges AdMarvel banners into Google mediation. requestBannerAd builds an AdMarvelView on the
 * main thread, attaches a BannerListener that holds the mediation listener and that view, then
 * asks AdMarvel for an ad for the site id given as the server parameter. AdMarvel's callbacks then
 * drive the mediation listener: a received ad reports the view as loaded, and a failure passes on
 * AdMarvel's error code. The other callbacks only log.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.os.Bundle;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.common.Log;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Custom event banner that serves AdMarvel ads through mediation; the server parameter is the
 * AdMarvel site id. Results reach the mediation listener through {@link BannerListener}.
 */
public class CustomAdMarvelAdapter implements CustomEventBanner {

    public static final String TAG = CustomAdMarvelAdapter.class.getSimpleName();

    /**
     * The adapter keeps no per-request state, so its lifecycle callbacks have nothing to release,
     * pause or resume.
     */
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
        // The AdMarvelView built next is a view, so this request has to come in on the main
        // thread.
        Preconditions.checkOnMainThread();
        final AdMarvelView adView = new AdMarvelView(context);
        // The listener is attached before requestNewAd so that callbacks for this very request
        // reach the mediation listener.
        adView.setListener(new BannerListener(this, listener, adView));
        Log.d(TAG, "AdMarvel ad requested for site: " + serverParameter);
        adView.requestNewAd(serverParameter);
    }

    static class BannerListener implements AdMarvelView.AdMarvelViewListener {
        final CustomAdMarvelAdapter adapter;
        final CustomEventBannerListener listener;
        /**
         * This is the view handed to mediation on success, kept from construction rather than
         * taken from the callback.
         */
        final AdMarvelView adView;

        BannerListener(
            final CustomAdMarvelAdapter adapter,
            final CustomEventBannerListener listener,
            final AdMarvelView adView)
        {
            this.adapter = adapter;
            this.listener = listener;
            this.adView = adView;
        }

        @Override
        public void onClickAd(AdMarvelView adMarvelView, String s) {
            Log.d(CustomAdMarvelAdapter.TAG, "onClickAd");
        }
        @Override
        public void onClose() {
            Log.d(CustomAdMarvelAdapter.TAG, "onClose");
        }
        @Override
        public void onExpand() {
            Log.d(CustomAdMarvelAdapter.TAG, "onExpand");
        }
        @Override
        public void onFailedToReceiveAd(
            AdMarvelView adMarvelView,
            int errorCode,
            AdMarvelUtils.ErrorReason reason) {
            Log.d(CustomAdMarvelAdapter.TAG, "onFailedToREceiveAd error code:" + errorCode + " reason:" + reason);
            // The AdMarvel error code is forwarded unchanged; mediation receives AdMarvel's
            // numbering, not its own.
            listener.onAdFailedToLoad(errorCode);
        }
        @Override
        public void onReceiveAd(AdMarvelView adMarvelView) {
            Log.d(CustomAdMarvelAdapter.TAG, "onReceiveAd");
            listener.onAdLoaded(adView);
        }
        @Override
        public void onRequestAd(AdMarvelView adMarvelView) {
            Log.d(CustomAdMarvelAdapter.TAG, "onRequestAd");
        }
    }
}
