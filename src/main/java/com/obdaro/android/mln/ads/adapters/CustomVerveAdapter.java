/*
 * Adapts the Verve ad SDK to Google Mobile Ads mediation as a custom banner event. requestBannerAd
 * parses the server parameter into optional b and c values and fills any absent one with defaults
 * built from the app id. It then formats the banner request URL and creates an AdView for it. The
 * view is kept so onPause and onResume can forward to it, and the SDK's listener callbacks become
 * the mediation listener's loaded or failed calls with this class's error codes. Location and an
 * optional postal code are added to each ad request.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.vervewireless.advert.Ad;
import com.vervewireless.advert.AdClickedListener;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdRequest;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.InterstitialAd;

import java.util.HashMap;

/**
 * Custom event banner that serves Verve ads through mediation.
 */
public class CustomVerveAdapter implements CustomEventBanner {

  /**
   * Default b value for an app: the fixed prefix followed by the app id.
   */
  public static String getBforAppId(final String appId)
  {
    return B_PREFIX.concat(appId);
  }

  public static String getCDefault()
  {
    return C_DEFAULT;
  }

  /**
   * Holds the two optional values carried in the mediation server parameter; empty strings are
   * stored as absent so that defaults apply in their place.
   */
  static class ServerParameter
  {
    private final Optional<String> mBValue;
    private final Optional<String> mCValue;

    /**
     * Parses a serverParameter string and returns a ServerParameter object.
     *
     * @param serverParameter should take the format {@code [bValue|cValue]}
     *                        where both are optional
     * @return ServerParameter with possibly absent bValue and cValue values.
     */
    public static ServerParameter create(final String serverParameter)
    {
      final ServerParameter parameter;
      if (Strings.isNullOrEmpty(serverParameter))
      {
        parameter = new ServerParameter();
      }
      else
      {
        // split drops trailing empty strings, so abc| yields one element and | yields none. |12
        // gives an empty first element, which the constructor turns into an absent b, with c set
        // to 12.
        final String[] splits = serverParameter.split("\\|");
        if (splits.length == 0)
        {
          parameter = new ServerParameter();
        }
        else if (splits.length == 1)
        {
          parameter = new ServerParameter(splits[0]);
        }
        else
        {
          // there will only be 2 or more and we only really care about the first two
          parameter = new ServerParameter(splits[0], splits[1]);
        }
      }
      return parameter;
    }

    public ServerParameter()
    {
      this(null, null);
    }

    public ServerParameter(final String b)
    {
      this(b, null);
    }

    public ServerParameter(final String b, final String c)
    {
      this.mBValue = Optional.fromNullable(Strings.emptyToNull(b));
      this.mCValue = Optional.fromNullable(Strings.emptyToNull(c));
    }

    public Optional<String> getBValue()
    {
      return this.mBValue;
    }

    public Optional<String> getCValue()
    {
      return this.mCValue;
    }
  }

  /**
   * Request URL using the server values where present and the given defaults otherwise; for
   * example, a parameter of |12 keeps the default b and sets c to 12.
   */
  static class VerveUrl
  {
    private final String mUrl;

    public VerveUrl(final ServerParameter params, final String defaultB, final String defaultC)
    {
      com.google.common.base.Preconditions.checkNotNull(params);
      this.mUrl = String.format(CustomVerveAdapter.BANNER_REQUEST_URL_FORMAT,
          params.getBValue().or(defaultB),
          params.getCValue().or(defaultC));
    }

    @Override
    public String toString()
    {
      return this.mUrl;
    }
  }

  /**
   * Error codes passed to the mediation listener's failure callback: 1 for an SDK error, 2 when
   * the server returned no ad.
   */
  public static final int AD_ERROR_AD_ERROR = 1;
  public static final int AD_ERROR_NO_AD_RETURNED = 2;

  private static final String B_PREFIX = "doapp";
  private static final String C_DEFAULT = "97";
  public static final String BANNER_REQUEST_URL_FORMAT = "http://adcel.vrvm.com/banner?b=%s&p=anap&c=%s";

  public static final String TAG = CustomVerveAdapter.class.getSimpleName();

  private InterstitialAd mInterstitialAd;

  /**
   * Set by requestBannerAd and null until the first request, so the lifecycle methods check it
   * before forwarding.
   */
  private AdView mAdView = null;

  @Override
  public void onPause() {
    if (this.mAdView != null) {
      this.mAdView.onPause();
    }
  }

  @Override
  public void onResume() {
    if (this.mAdView != null) {
      this.mAdView.onResume();
    }
  }

  /**
   * Builds the SDK request with the last detected location, if known. It also adds a postal code
   * read from the client info under the key postalCode, which may arrive as a HashMap or a Bundle.
   * A null or other type, or an empty postal code, adds nothing.
   */
  private AdRequest createAdRequest(final Object customEventObject) {
    AdRequest adRequest = new AdRequest();

    Location loc = MobileLocalNews.getDetectedLocation();
    if (loc != null) {
      adRequest.setLocation(loc);
    }

    if(customEventObject instanceof HashMap) {
      String postalCode = (String) ((HashMap) customEventObject).get("postalCode");
      if(!Strings.isNullOrEmpty(postalCode)) {
        adRequest.setPostal(postalCode);
      }
    } else if(customEventObject instanceof Bundle) {
      String postalCode = ((Bundle) customEventObject).getString("postalCode", null);
      if(!Strings.isNullOrEmpty(postalCode)) {
        adRequest.setPostal(postalCode);
      }
    }
    return adRequest;
  }

  @Override
  public void onDestroy() {
    this.mInterstitialAd = null;
  }

  /**
   * Combines the parsed server parameter with defaults derived from the current app id.
   */
  private VerveUrl getRequestUrl(final String serverParameter) {
    final ServerParameter params = ServerParameter.create(serverParameter);
    final String appId = MobileLocalNews.getAppId();
    final VerveUrl url = new VerveUrl(params, CustomVerveAdapter.getBforAppId(appId), CustomVerveAdapter.getCDefault());
    return url;
  }

  @Override
  public void requestBannerAd(
      final Context context,
      final CustomEventBannerListener listener,
      final String serverParameter,
      final AdSize adSize,
      final MediationAdRequest mediationAdRequest,
      final Bundle clientSpecificInfo) {
    // The thread is checked before the AdView, a view, is created here.
    Preconditions.checkOnMainThread();
    final VerveUrl url = this.getRequestUrl(serverParameter);
    final AdView mAdView = new AdView(context, url.toString());
    // Stored so that onPause and onResume reach the view of the latest request; each new request
    // replaces it.
    this.mAdView = mAdView;
    Log.d(TAG, "verve ad requested from url: " + url);
    mAdView.setAdClickedListener(new ClickLogger(this));
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdError(final AdError e) {
        Log.e(TAG, "AdView error:" + e);
        listener.onAdFailedToLoad(AD_ERROR_AD_ERROR);
      }

      @Override
      public void onAdLoaded(AdResponse adResponse) {
        Log.d(TAG, "AdView loaded");
        // The AdView itself is handed to mediation as the banner to display.
        listener.onAdLoaded(mAdView);
      }

      @Override
      public void onAdPageFinished() {
      }

      @Override
      public void onNoAdReturned(AdResponse adResponse) {
        Log.d(TAG, "AdView no ad");
        listener.onAdFailedToLoad(AD_ERROR_NO_AD_RETURNED);
      }
    });

    // The request is sent only after both listeners are set, so callbacks from this request find
    // them in place.
    final AdRequest adRequest = this.createAdRequest(clientSpecificInfo);
    mAdView.requestAd(adRequest);
  }

  /**
   * Logs each clicked URI and returns false to the SDK, taking no other action on the click.
   */
  static class ClickLogger implements AdClickedListener {
    final CustomVerveAdapter adapter;

    ClickLogger(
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

  /**
   * Gives the same callback mapping as the listener in requestBannerAd, but for the older
   * mediation listener type, whose failure callback takes no error code. The wrapped AdView is
   * what it reports as received.
   */
  static class OlderApiBannerListener implements AdListener {
    final CustomVerveAdapter adapter;
    final com.google.ads.mediation.customevent.CustomEventBannerListener listener;
    final AdView adView;

    OlderApiBannerListener(
      final CustomVerveAdapter adapter,
      final com.google.ads.mediation.customevent.CustomEventBannerListener listener,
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
}
