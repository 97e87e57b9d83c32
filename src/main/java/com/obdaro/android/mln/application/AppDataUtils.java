package com.obdaro.android.mln.application;

import android.content.Context;

import com.obdaro.android.common.ModifiableURL;

import java.io.UnsupportedEncodingException;

/**
 * Fills the app and phone placeholders of a URL template. Must run off the main thread, since the
 * user id may come from Google Play services.
 */
public final class AppDataUtils {

    private AppDataUtils() {}

    /** For ad-related URLs. */
    public static void applyAppAndPhoneData(Context context, ModifiableURL url) throws UnsupportedEncodingException {
        applyAppAndPhoneData(context, url, true);
    }

    /**
     * @param isAdRelated whether the user id is for ads, where a user's limit on ad tracking hides it
     */
    public static void applyAppAndPhoneData(Context context, com.obdaro.utils.url.ModifiableURL url,
            boolean isAdRelated) throws UnsupportedEncodingException {
        url.replaceFirstMatchingValue("_APP_ID_", MobileLocalNews.getAppId());
        url.replaceFirstMatchingValue("_APP_VERSION_", MobileLocalNews.getAppVersion());
        url.replaceFirstMatchingValue("_OS_VERSION_", MobileLocalNews.getOsVersion());
        url.replaceFirstMatchingValue("_PHONE_MODEL_", MobileLocalNews.getPhoneModel());
        url.replaceFirstMatchingValue("_USER_AGENT_", MobileLocalNews.getUserAgent());
        url.replaceFirstMatchingValue("_UUID_", MobileLocalNews.getUuidHash(context, isAdRelated));
        url.replaceFirstMatchingValue("_ZIP_CODE_", MobileLocalNews.getCachedZipCode());
    }
}
