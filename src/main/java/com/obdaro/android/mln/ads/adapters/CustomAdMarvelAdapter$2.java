package com.obdaro.android.mln.ads.adapters;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.common.Log;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Forwards AdMarvel banner results to the mediation listener; the other callbacks are only logged.
 */
class CustomAdMarvelAdapter$2 implements AdMarvelView.AdMarvelViewListener {
  final CustomAdMarvelAdapter adapter;
  final CustomEventBannerListener listener;
  final AdMarvelView adView;

  CustomAdMarvelAdapter$2(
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
    // The AdMarvel error code is passed through unchanged as the mediation failure code.
    listener.onAdFailedToLoad(errorCode);
  }
  @Override
  public void onReceiveAd(AdMarvelView adMarvelView) {
    Log.d(CustomAdMarvelAdapter.TAG, "onReceiveAd");
    // Reports the adView captured at construction, not the view given to the callback.
    listener.onAdLoaded(adView);
  }
  @Override
  public void onRequestAd(AdMarvelView adMarvelView) {
    Log.d(CustomAdMarvelAdapter.TAG, "onRequestAd");
  }
}
