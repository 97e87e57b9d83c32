package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.adagogo.cta.BaseCTAActivity;
import com.obdaro.android.mln.ads.adagogo.cta.CallToActionHostActivity;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.apache.commons.io.IOUtils;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

/**
 * An Adagogo ad whose content is an HTML page. It also carries the texts and image the article
 * stream shows for it, and the page its click opens.
 */
public class HTMLAdagogoAd extends AdagogoAd {
    private static final long serialVersionUID = 1L;
    private static final String TAG = HTMLAdagogoAd.class.getSimpleName();
    /**
     * A link of the page of the form adagogo://cta/TYPE opens the ad's call to action of that type.
     */
    private static final String CTA_SCHEME = "adagogo";
    private static final String CTA_HOST = "cta";

    private String title;
    private String description;
    private String image;
    private String borderMessage;
    private String clickUrl;
    private HTMLAdCreative creative;

    /**
     * Asks the Adagogo ad server (setting 100062) for an ad for the given placement. Blocks, so it
     * runs off the main thread.
     *
     * @return the served ad, absent when none is served or the request fails
     */
    public static Optional<HTMLAdagogoAd> request(Context context, String placement, String categoryId,
                                                  String subcategoryId) {
        HttpURLConnection connection = null;
        try {
            final String pattern = MobileLocalNews.getSharedPreferences(context).getString(AppSettings.MLN_ADAGOGO_URL, null);
            final ModifiableURL url = ModifiableURL.parse(pattern);
            AppDataUtils.applyAppAndPhoneData(context, url);
            url.replaceFirstMatchingValue("_PLACEMENT_", placement);
            url.replaceFirstMatchingValue("_CATEGORY_ID_", Strings.nullToEmpty(categoryId));
            url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", Strings.nullToEmpty(subcategoryId));
            connection = NetworkUtils.getHttpConnection(url);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String json = IOUtils.toString(connection.getInputStream(), Charsets.UTF_8);
                final HTMLAdagogoAd ad = DataUtils.gson().fromJson(json, HTMLAdagogoAd.class);
                if (ad != null && ad.creative != null) {
                    return Optional.of(ad);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "no adagogo ad: " + e);
        } finally {
            NetworkUtils.closeHttpConnectionQuietly(connection);
        }
        return Optional.absent();
    }

    public HTMLAdCreative getCreative() {
        return creative;
    }

    public Optional<String> getTitle() {
        return Optional.fromNullable(Strings.emptyToNull(title));
    }

    public Optional<String> getDescription() {
        return Optional.fromNullable(Strings.emptyToNull(description));
    }

    public Optional<String> getImageUrl() {
        return Optional.fromNullable(Strings.emptyToNull(image));
    }

    public Optional<String> getBorderMessage() {
        return Optional.fromNullable(Strings.emptyToNull(borderMessage));
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * Reports the ad's impression on the application's executor.
     */
    public void shown(Context context) {
        shown(context, ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor());
    }

    /**
     * Reports the ad's impression (setting 100063) on the given executor.
     */
    public void shown(Context context, Executor executor) {
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String pattern = MobileLocalNews.getSharedPreferences(appContext)
                            .getString(AppSettings.MLN_AD_IMPRESSION_SERVICE, null);
                    final ModifiableURL url = ModifiableURL.parse(pattern);
                    AppDataUtils.applyAppAndPhoneData(appContext, url);
                    url.replaceFirstMatchingValue("_AD_ID_", getId());
                    NetworkUtils.getUrl(url);
                } catch (Exception e) {
                    Log.d(TAG, "impression not sent: " + e);
                }
            }
        });
    }

    /**
     * The intent for a link of the ad: a call-to-action link opens that call to action of this ad,
     * any other link is viewed.
     */
    public Intent getClickIntent(Context context, String url) {
        final Uri uri = Uri.parse(url);
        if (CTA_SCHEME.equals(uri.getScheme()) && CTA_HOST.equals(uri.getHost())) {
            final Optional<AdagogoCallToActionType> type = Enums.getIfPresent(AdagogoCallToActionType.class,
                    Strings.nullToEmpty(uri.getLastPathSegment()));
            if (type.isPresent() && getCallToAction(type.get()).isPresent()) {
                return new Intent(context, CallToActionHostActivity.class)
                        .putExtra(BaseCTAActivity.EXTRA_AD, this)
                        .putExtra(CallToActionHostActivity.EXTRA_TYPE, type.get());
            }
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
