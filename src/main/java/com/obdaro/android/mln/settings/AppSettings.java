/*
 * Stores the app's remote configuration in the app's SharedPreferences. update reads a settings
 * stream, SettingsParser turns it into key/value pairs, and each pair is written with a type
 * chosen by its key before one commit. shouldUpdateSettingsIndex and storeSettingsIndexChecksum
 * keep the checksum of the last loaded settings index, which lets a caller tell whether a new
 * index differs from it. Instance methods reach the preferences through a weakly held Context, so
 * they fail once that Context is collected. The static getAdOption needs no instance and turns the
 * stored ad flags into an AdNetworkFillOption.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Only the weak Context reference is instance state, and it is transient. After deserialization it
 * is null, so every instance method except the three-argument update throws NullPointerException
 * from checkNotNull.
 */
public class AppSettings implements Serializable {

    public final static int DEFAULT_ARTICLE_FONT_SIZE_INDEX = 0;

    private static final String TAG = AppSettings.class.getSimpleName();
    /**
     * Preference key for the last settings index checksum. It is prefixed with TAG, unlike the
     * numbered keys below.
     */
    private static final String LAST_SETTINGSGZ_CHECKSUM_KEY = TAG + ".LAST_SETTINGSGZ_CHECKSUM_KEY";
    private static final long serialVersionUID = -488712800771288626L;

    // Android keys
    public static final String PUSH_REGISTRATION_URL = "100130";
    /**
     * Each key whose name ends in _FLOAT, _INT, _LONG or _BOOL has a case in enforceTypeAndCommit
     * that stores it with that type. Every other key from the settings stream is stored as a
     * string. Readers must use the matching SharedPreferences getter, because a mismatched getter
     * throws ClassCastException.
     */
    public static final String ANDROID_PUSH_PROJECT_ID = "100131";
    public static final String PUSH_REGISTER_MIN_DATE_SEC_LONG = "100129";
    public static final String ARTICLE_BASE_URL = "100122";
    public static final String ARTICLE_STREAM_BASE_URL = "100112";
    public static final String ARTICLE_HTML_TEMPLATE_URL = "100123";
    public static final String ARTICLE_STREAM_HTML_TEMPLATE_URL = "100111";
    public static final String ARTICLE_STREAM_ADAGOGO_LIMIT_INT = "100132";
    public static final String ARTICLE_STREAM_BACKFILL_LIMIT_INT = "100133";
    public static final String ARTICLE_STREAM_INMOBI = "100134";
    public static final String APP_UPDATE_URL = "100049";
    public static final String CONTENT_GZ_SAVE_FILE_NAME = "CURRENT_CONTENTGZ";
    public static final String IMAGES_GZ_SAVE_FILE_NAME = "IMAGES_CONTENTGZ";
    public static final String CONTENT_FEEDS_INDEX_URL = "100041";
    public static final String IMAGE_INDEX_URL = "100042";

    public static final String DFP_PREROLL_TAG = "100140";
    public static final String FRONT_PAGE_STYLE = "100141";

    public static final String MLN_ADAGOGO_URL = "100062";
    public static final String MLN_AD_IMPRESSION_SERVICE = "100063";
    public static final String MLN_AD_CLICK_SERVICE = "100115";
    public static final String AD_METRICS_WEBSERVICE_URL = "100066";
    public static final String RN_METRICS_WEBSERVICE_URL = "100065";
    public static final String MLN_TRAFFIC_URL = "100069";
    public static final String CTA_MAP_URL = "100071";
    public static final String MLN_TERMS_URL = "100072";
    public static final String MLN_PRIVACY_POLICY_URL = "100073";
    public static final String MLN_SHARE_URL = "100047";

    // Setting objects
    public final static String WEATHER_URL = "100054";
    public final static String WEATHER_RADAR_URL = "100055";
    public final static String WEATHER_RADAR_STATIC_URL = "100126";
    public final static String WEATHER_RADAR_ANIMATED_URL = "100127";
    public static final String SUPPORT_EMAIL = "100102";
    public static final String SUPPORT_WEBSITE = "100135";
    public static final String APP_NAME_KEY = "name";
    public static final String COMPANY_ID = "100094";
    public static final String DEFAULT_LATITUDE_FLOAT = "100000";
    public static final String DEFAULT_LONGITUDE_FLOAT = "100001";
    public static final String DEFAULT_ZIPCODE = "100002";
    public static final String LINK_ID_KEY = "linkid";
    public static final String SPLASH_IMAGE = "100004";
    public static final String SPLASH_IMAGE_HIRES = "100021";
    public static final String TABLET_LOGO = "100027";
    public static final String BANNER_MEDIATION_ID_ANDROID = "100088";
    public static final String APP_DMA = "100093";
    public static final String UGC_WEBSERVICE_URL = "100023";
    public static final String QUANTCAST_ID = "100125";

    public static final String HIDE_WEATHER_WIDGET_BOOL = "100015";
    public static final String GOOGLE_ANALYTICS_NATIVE_ADMIN = "100105";
    public static final String GOOGLE_ANALYTICS_NATIVE_PARTNER = "100107";
    public static final String COMSCORE_CLIENT_ID = "100109";
    public static final String COMSCORE_PUB_SEC = "100110";
    public static final String BACKFILL_ROTATION_LENGTH_INT = "100090";
    public static final String MLN_AD_ROTATION_LENGTH_INT = "100091";

    public static final String DFP_AD_UNIT_ID = "100119";
    /**
     * Within this class only getAdOption reads this key. enforceTypeAndCommit stores it as a
     * boolean, which matches the getBoolean read there.
     */
    private static final String DFP_ONLY_ENABLED_BOOL = "100121";
    /**
     * This key has no case in enforceTypeAndCommit, so it is stored as a string, and getAdOption
     * reads it with getString.
     */
    public static final String AD_FILL_OPTION = "ad_option_id";
    public static final String OMNITURE_ID = "10016";

    public static final String OMNITURE_SERVER = "100117";
    public static final String PAYWALL_CONFIG = "100114";
    public static final String OPEN_MENU = "100138";
    public static final String SENTRY_DSN = "100139";

    public static final String ARTICLE_FONT_SIZE_INDEX = "ARTICLE_FONT_SIZE_INDEX";
    public static final String HIDE_DOAPP_BRANDING_BOOL = "100137";

    /**
     * Passed to the float parser for the default latitude and longitude. -999 lies outside the
     * valid ranges of ±90 and ±180, so it cannot be mistaken for a real coordinate.
     */
    public static final Float INVALID_LAT_LNG = -999.0f;
    /**
     * Prefixing with TAG keeps these keys apart from the numbered keys above.
     */
    public static final String CONDITIONS_CURRENT_TEMP_KEY = TAG + "CONDITIONS_CURRENT_TEMP";
    public static final String CONDITIONS_HIGH_TEMPERATURE_KEY = TAG + "CONDITIONS_HIGH_TEMPERATURE_KEY";
    public static final String CONDITIONS_LOW_TEMPERATURE_KEY = TAG + "CONDITIONS_LOW_TEMPERATURE_KEY";
    public static final String CONDITIONS_LOCATION_NAME_KEY = TAG + "CONDITIONS_LOCATION_NAME_KEY";
    public static final String CONDITIONS_IMAGE_KEY = TAG + "CONDITIONS_IMAGE_KEY";
    public static final String CONDITIONS_IMAGE_URL_KEY = TAG + "CONDITIONS_IMAGE_URL_KEY";
    public static final String ADVANCED_WEATHER_URL = "100118";

    public static final String CONDITIONS_TEMPERATURE_FORMAT_KEY = TAG + "CONDITIONS_TEMPERATURE_FORMAT_KEY";
    public static final String REQUESTED_APP_REVIEW = TAG + "REQUESTED_APP_REVIEW";
    public static final String SHOWN_DRAWER_ON_FIRST_OPEN = TAG + "SHOWN_DRAWER_ON_FIRST_OPEN";

    public static final String GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";
    public static final String GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";
    public static final String USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";


    /**
     * Weak, so holding an AppSettings does not keep the Context alive. Once the Context is
     * collected, each instance method that reads it fails its checkArgument with
     * IllegalArgumentException.
     */
    private transient WeakReference<Context> wContext = null;

    /**
     * Resolves the fill mode in priority order. The tester disable-ads flag yields NONE. Next, the
     * DFP-only flag yields DFP_ONLY whatever AD_FILL_OPTION holds. Otherwise
     * AdNetworkFillOption.instance maps the stored AD_FILL_OPTION string, which defaults to NONE's
     * value. For example, disable-ads false and DFP-only true gives DFP_ONLY.
     */
    public static AdNetworkFillOption getAdOption(Context context) {
        AdNetworkFillOption result = null;
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        boolean disableAds = prefs.getBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, false);
        if (!disableAds) {
            boolean dfpOnlyEnabled = prefs.getBoolean(DFP_ONLY_ENABLED_BOOL, false);
            if (dfpOnlyEnabled) {
                result = AdNetworkFillOption.DFP_ONLY;
            } else {
                String fillMode = prefs.getString(AD_FILL_OPTION, AdNetworkFillOption.NONE.getValue());
                result = AdNetworkFillOption.instance(fillMode);
            }
        }

        // firstNonNull replaces a null result with NONE, whether it came from disabled ads or from
        // instance, so callers never receive null.
        return MoreObjects.firstNonNull(result, AdNetworkFillOption.NONE);
    }

    /**
     * A null Context is rejected here, so the later checkNotNull on wContext only fails for
     * deserialized instances.
     */
    public AppSettings(Context context) {
        Preconditions.checkNotNull(context);
        wContext = new WeakReference<>(context);
    }

    /**
     * Absent when no checksum has been stored, or after storeSettingsIndexChecksum(null) removed
     * it.
     */
    public Optional<String> getSettingsIndexChecksum() {
        Preconditions.checkNotNull(wContext);
        Preconditions.checkArgument(wContext.get() != null,
                "Context has been gc'd from MLNSetting, cannot recover");
        Context context = wContext.get();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        return Optional.fromNullable(prefs.getString(LAST_SETTINGSGZ_CHECKSUM_KEY, null));
    }

    /**
     * Uses a stored CheckSum value to test against teh checkSum value passed
     * as a parameter.
     *
     * @param checkSum the checksum to test agains the stored value
     * @return true if the stored value is null or different (hence no or
     * 		   obsolete settings file loaded)
     * 			or false if the values are the same.
     */
    public boolean shouldUpdateSettingsIndex(String checkSum) {
        Optional<String> lastCheckSum = getSettingsIndexChecksum();
        Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY
                + " new checksum: " + checkSum);
        if(lastCheckSum.isPresent()) {
            Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY
                    + " existing checksum was: " + lastCheckSum.get());
        }
        // Examples: stored "a1" and passed "a1" gives false. Nothing stored gives true. Stored
        // "a1" and passed null gives true, because equals(null) is false.
        return !lastCheckSum.isPresent() || !lastCheckSum.get().equals(checkSum);
    }

    /**
     * A null checksum removes the stored key, so the next shouldUpdateSettingsIndex call returns
     * true whatever it is given.
     */
    public void storeSettingsIndexChecksum(String checkSum) {
        Preconditions.checkNotNull(wContext);
        Preconditions.checkArgument(wContext.get() != null,
                "Context has been gc'd from MLNSetting, cannot recover");
        Log.d(TAG, "Setting last settings.gz checksum to: " + checkSum);
        Context context = wContext.get();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if(checkSum != null) {
            editor.putString(LAST_SETTINGSGZ_CHECKSUM_KEY, checkSum);
        } else {
            editor.remove(LAST_SETTINGSGZ_CHECKSUM_KEY);
        }
        // commit writes to disk before returning, so the value survives even if the process ends
        // right after.
        editor.commit();
    }

    /**
     * Opens the file and delegates to update(InputStream, SharedPreferences) with the app
     * preferences. IOExceptions propagate, including FileNotFoundException for a missing file.
     */
    public boolean update(File file) throws IOException {
        Preconditions.checkNotNull(wContext);
        Preconditions.checkArgument(wContext.get() != null,
                "Context has been gc'd from MLNSetting, cannot recover");
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
        // The stream opened here is closed on failure as well as on success.
        try (InputStream stream = new FileInputStream(file)) {
            return update(stream, prefs);
        }
    }

    public boolean update(InputStream stream) throws IOException {
        Preconditions.checkNotNull(wContext);
        Preconditions.checkArgument(wContext.get() != null,
                "Context has been gc'd from MLNSetting, cannot recover");
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
        return update(stream, prefs);
    }

    /**
     * All parsed pairs go through one Editor and a single commit. If an exception escapes before
     * commit, none of the new values are saved. An entry that fails inside
     * validateAndCommitSettings is skipped without stopping the others. Returns true whenever it
     * completes; failures surface only as exceptions.
     */
    public boolean update(InputStream stream, SharedPreferences prefs) throws IOException {
        Preconditions.checkNotNull(prefs);
        Preconditions.checkNotNull(stream);
        SharedPreferences.Editor editor = prefs.edit();
        // The stopwatch spans parsing, the typed writes and the commit, and is logged in
        // milliseconds under the PERFORM tag.
        Stopwatch walltime = Stopwatch.createUnstarted();
        walltime.start();
        Map<String, String> settingsPairs = SettingsParser.parseApplicationSettings(stream);
        this.validateAndCommitSettings(editor, settingsPairs);
        stream.close();
        editor.commit();
        walltime.stop();
        Log.d("PERFORM","Settings.gz parse time: " + walltime.elapsed(TimeUnit.MILLISECONDS));
        return true;
    }

    private void validateAndCommitSettings(final SharedPreferences.Editor editor,
                                           final Map<String, String> settings) {
        // An exception for one entry is printed and the loop goes on, so one bad pair does not
        // block the rest. A NullPointerException from switching on a null key is one such case.
        Iterator<Map.Entry<String, String>> iter = settings.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            try {
                this.enforceTypeAndCommit(editor, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the stored type by key. The two default coordinates become floats with
     * INVALID_LAT_LNG passed as the default. The four _INT keys become ints with 0 passed, and the
     * push date becomes a long with 0L. The three _BOOL keys become booleans via testIntegerTruth.
     * Anything else is stored as the raw string. Each put only stages the value on the editor;
     * update commits it.
     */
    private void enforceTypeAndCommit(final SharedPreferences.Editor editor, final String key, final String value) {
        switch(key) {
            case DEFAULT_LATITUDE_FLOAT:
            case DEFAULT_LONGITUDE_FLOAT:
                editor.putFloat(key, StringUtils.parseFloatFromSettingString(value, INVALID_LAT_LNG));
                break;
            case MLN_AD_ROTATION_LENGTH_INT:
            case BACKFILL_ROTATION_LENGTH_INT:
            case ARTICLE_STREAM_BACKFILL_LIMIT_INT:
            case ARTICLE_STREAM_ADAGOGO_LIMIT_INT:
                editor.putInt(key, StringUtils.parseIntFromSettingString(value, 0));
                break;
            case PUSH_REGISTER_MIN_DATE_SEC_LONG:
                editor.putLong(key, StringUtils.parseLongFromSettingString(value, 0L));
                break;
            case DFP_ONLY_ENABLED_BOOL:
            case HIDE_WEATHER_WIDGET_BOOL:
            case HIDE_DOAPP_BRANDING_BOOL:
                editor.putBoolean(key, StringUtils
                        .testIntegerTruth(value));
                break;
            default:
                editor.putString(key, value);
                break;
        }
    }
}
