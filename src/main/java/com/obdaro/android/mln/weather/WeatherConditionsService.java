/*
 * Listens on the bus for units and location changes, works out the place and units from the event
 * plus stored preferences, and submits a ConditionsFetcher to the app's shared executor. The
 * fetcher fills the placeholders of the stored weather URL and parses the JSON answer with Gson.
 * It writes every field to shared preferences in one commit, and only then broadcasts.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Strings;
import com.squareup.otto.Subscribe;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

/**
 * Fetches the current weather conditions (setting 100054) when the user changes the weather units
 * or location, stores them under AppSettings' CONDITIONS_* keys and broadcasts
 * {@link MobileLocalNews#WEATHER_UPDATE_ACTION}.
 */
public class WeatherConditionsService {
    private static final String TAG = WeatherConditionsService.class.getSimpleName();
    /**
     * Preference keys prefixed with the class's simple name, so they stay distinct from other
     * settings.
     */
    public static final String SETTING_WEATHER_UNITS = TAG + ".SETTING_WEATHER_UNITS";
    public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
    public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";

    private final Context mContext;

    public WeatherConditionsService(Context context) {
        // The application context is kept so no activity is held, and because fetchConditions
        // casts it to MobileLocalNews.
        mContext = context.getApplicationContext();
    }

    public static boolean shouldUseDeviceLocation(Context context) {
        // With no stored choice, device location is used.
        return MobileLocalNews.getSharedPreferences(context).getBoolean(USE_DEVICE_LOCATION, true);
    }

    @Subscribe
    public void onChangeWeatherUnits(ChangeWeatherUnitsEvent event) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        // Units come from the event; the location choice and postal code come from preferences,
        // with an empty code when none is stored.
        fetchConditions(event.getUnits(), shouldUseDeviceLocation(mContext),
                prefs.getString(SETTING_OVERRIDE_PC, ""));
    }

    /** Clearing the postal code posts device location with a placeholder code. */
    @Subscribe
    public void onOverrideWeatherLocation(OverrideWeatherLocationEvent event) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        // The reverse of the units handler: the location comes from the event, and the units from
        // preferences, where a missing value gives Fahrenheit.
        fetchConditions(WeatherUnit.fromString(prefs.getString(SETTING_WEATHER_UNITS, null)),
                event.useDeviceLocation(), event.getPostalCode());
    }

    private void fetchConditions(WeatherUnit units, boolean useDeviceLocation, String postalCode) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        String defaultPostalCode = prefs.getString(AppSettings.DEFAULT_ZIPCODE, "");
        Location location = MobileLocalNews.getDetectedLocation();
        // These values stay in the URL whenever the device location is not used.
        String latitude = "-999";
        String longitude = "-999";
        // Three cases. If the device location is wanted and detected, coordinates are sent with an
        // empty code. If it is wanted but none is detected, or no code was given, the default
        // postal code is sent. Otherwise the given code is sent. For example, false with a null
        // code gives defaultPostalCode.
        if (useDeviceLocation && location != null) {
            postalCode = "";
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        } else if (useDeviceLocation || Strings.isNullOrEmpty(postalCode)) {
            // No location detected, or no postal code given: the app's own default place.
            postalCode = defaultPostalCode;
        }
        ((MobileLocalNews) mContext).getSharedExecutor().submit(new ConditionsFetcher(mContext,
                prefs.getString(AppSettings.WEATHER_URL, null), units, postalCode, latitude,
                longitude));
    }

    /** The weather backend's answer. */
    private static class Conditions {
        /**
         * Field names must match the JSON keys, since Gson maps by field name.
         */
        String location;
        String temperature;
        String high;
        String low;
        String image;
        String imageUrl;
    }

    private static class ConditionsFetcher implements Runnable {
        private final Context mContext;
        private final String mBaseUrl;
        private final WeatherUnit mUnits;
        private final String mPostalCode;
        private final String mLatitude;
        private final String mLongitude;

        ConditionsFetcher(Context context, String baseUrl, WeatherUnit units, String postalCode,
                          String latitude, String longitude) {
            mContext = context;
            mBaseUrl = baseUrl;
            mUnits = units;
            mPostalCode = postalCode;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // Placeholders are replaced by their first match only, after the app and phone
                // data are applied.
                ModifiableURL url = ModifiableURL.parse(mBaseUrl);
                AppDataUtils.applyAppAndPhoneData(mContext, url, false);
                url.replaceFirstMatchingValue("_POSTAL_CODE_", mPostalCode);
                url.replaceFirstMatchingValue("_LATITUDE_", mLatitude);
                url.replaceFirstMatchingValue("_LONGITUDE_", mLongitude);
                url.replaceFirstMatchingValue("_UNITS_", mUnits.getValue());
                connection = NetworkUtils.getHttpConnection(url);
                Conditions conditions;
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    conditions = DataUtils.gson().fromJson(reader, Conditions.class);
                }
                // All fields go in one synchronous commit before the broadcast, so receivers read
                // a complete set. The format is a String.format pattern: with Celsius, "%s°C"
                // turns 21 into 21°C.
                MobileLocalNews.getSharedPreferences(mContext).edit()
                        .putString(AppSettings.CONDITIONS_LOCATION_NAME_KEY, conditions.location)
                        .putString(AppSettings.CONDITIONS_CURRENT_TEMP_KEY, conditions.temperature)
                        .putString(AppSettings.CONDITIONS_HIGH_TEMPERATURE_KEY, conditions.high)
                        .putString(AppSettings.CONDITIONS_LOW_TEMPERATURE_KEY, conditions.low)
                        .putString(AppSettings.CONDITIONS_IMAGE_KEY, conditions.image)
                        .putString(AppSettings.CONDITIONS_IMAGE_URL_KEY, conditions.imageUrl)
                        .putString(AppSettings.CONDITIONS_TEMPERATURE_FORMAT_KEY,
                                "%s\u00B0" + mUnits.getValue())
                        .commit();
                mContext.sendBroadcast(new Intent(MobileLocalNews.WEATHER_UPDATE_ACTION));
            } catch (Exception e) {
                // A failure before the commit leaves the stored conditions unchanged and sends no
                // broadcast.
                Log.w(TAG, "Could not fetch the weather conditions: " + e);
            } finally {
                // Runs whether or not the fetch worked; connection may still be null here.
                NetworkUtils.closeHttpConnectionQuietly(connection);
            }
        }
    }
}
