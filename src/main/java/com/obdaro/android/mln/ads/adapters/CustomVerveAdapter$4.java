package com.obdaro.android.mln.ads.adapters;

import com.obdaro.android.common.Log;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;

/**
 * Forwards Verve ad results to a listener of the com.google.ads mediation API, which takes no
 * error code.
 */
class CustomVerveAdapter$4 implements AdListener {
  final CustomVerveAdapter adapter;
  final CustomEventBannerListener listener;
  final AdView adView;

  CustomVerveAdapter$4(
    final CustomVerveAdapter adapter,
    final CustomEventBannerListener listener,
    final AdView adView)
  {
    this.adapter = adapter;
    this.listener = listener;
    this.adView = adView;
  }

  @Override
  public void onAdError(final AdError e) {
    Log.e(CustomVerveAdapter.TAG, "AdView error:" + e);
    this.listener.onFailedToReceiveAd();
  }

  @Override
  public void onAdLoaded(AdResponse adResponse) {
    Log.d(CustomVerveAdapter.TAG, "AdView loaded");
    // Reports the ad view captured at construction.
    this.listener.onReceivedAd(this.adView);
  }

  @Override
  public void onAdPageFinished() {
  }

  @Override
  public void onNoAdReturned(AdResponse adResponse) {
    Log.d(CustomVerveAdapter.TAG, "AdView no ad");
    this.listener.onFailedToReceiveAd();
  }
}
