package com.obdaro.android.mln.ads.adapters;

import android.net.Uri;

import com.obdaro.android.common.Log;
import com.vervewireless.advert.Ad;
import com.vervewireless.advert.AdClickedListener;

/**
 * Logs clicks on the Verve ad link and leaves handling of the click to the ad view.
 */
class CustomVerveAdapter$3 implements AdClickedListener {
  final CustomVerveAdapter adapter;

  CustomVerveAdapter$3(
    final CustomVerveAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public boolean onAdClicked(
    Ad ad,
    Uri uri) {
    Log.d(CustomVerveAdapter.TAG, "AdView link clicked - uri: " + uri.toString());
    return false;
  }
}
