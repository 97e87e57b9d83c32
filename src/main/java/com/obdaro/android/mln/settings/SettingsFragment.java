/*
 * Shows the settings screen inflated from R.xml.preferences and bound to the app's named private
 * preferences file, and reacts to edits. The notification checkbox calls PushUtils to opt in or
 * out, or its whole category is removed when push is disabled for the app. The weather unit list,
 * postal code field and device-location checkbox each post an event on the application's services
 * bus. The options menu is emptied, and any selected item acts as Back.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.ChangeWeatherUnitsEvent;
import com.obdaro.android.mln.weather.OverrideWeatherLocationEvent;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // These prefs come from MobileLocalNews and are handed to both setup methods and the push
        // listener. The screen's own preferences are bound by the next two lines.
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());


        // Name and mode must be set before addPreferencesFromResource. Otherwise the preferences
        // inflated from XML would read and save the default preferences file instead.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Load the preferences from an XML resources
        addPreferencesFromResource(R.xml.preferences);

        // Both setup steps look preferences up by key, so they must run after the XML is added;
        // before that, findPreference returns null.
        setupNotificationPreferences(prefs);

        setupWeatherPreferences(prefs);
    }

    private void setupNotificationPreferences(final SharedPreferences prefs) {
        boolean doAppPush = PushUtils.isPushEnabledForApp(prefs);

        CheckBoxPreference checkboxPref = ((CheckBoxPreference) getPreferenceManager().findPreference("pref_key_notification_checkbox"));

        // When push is enabled, the box shows checked for every opt-in status except OPTED_OUT.
        // Toggling it calls optIn or optOut.
        if (doAppPush) {
            boolean isPushOptedOut = PushUtils.getOptInStatus(prefs) == PushUtils.OPTED_OUT;
            checkboxPref.setChecked(!isPushOptedOut);
            checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Context context = getActivity().getApplicationContext();
                    final MLNSession mlnSession = MLNSession.getExistingInstance(context);
                    final MobileLocalNews mln = (MobileLocalNews) getActivity().getApplicationContext();
                    // A CheckBoxPreference passes its new state as a Boolean. Returning true lets
                    // the checkbox save that state after the opt change.
                    if ((Boolean) newValue) {
                        PushUtils.optIn(prefs, context, mlnSession, mln);
                    } else {
                        PushUtils.optOut(prefs, context, mlnSession, mln);
                    }
                    return true;
                }
            });
        } else {
            // Removing the category takes the checkbox with it, so no listener is attached when
            // push is off for the app.
            PreferenceCategory notificationPreferences = (PreferenceCategory) getPreferenceManager().findPreference(getString(R.string.pref_key_notification_key));
            PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference(getString(R.string.pref_key_preference_screen));
            preferenceScreen.removePreference(notificationPreferences);
        }
    }

    private void setupWeatherPreferences(SharedPreferences prefs) {
        PreferenceManager preferenceManager = getPreferenceManager();
        // These asserts only check when assertions are enabled. Otherwise a missing preference
        // fails as a NullPointerException at first use.
        assert preferenceManager != null;

        // Temperature Units
        ListPreference weatherUnitsPreference = (ListPreference) preferenceManager.findPreference(WeatherConditionsService.SETTING_WEATHER_UNITS);
        assert weatherUnitsPreference != null;
        weatherUnitsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue is the selected entry value string. Returning true lets the
                // ListPreference store it after the event is posted.
                WeatherUnit unit = WeatherUnit.fromString(newValue.toString());

                Log.d(TAG, "Set the weather unit to " + newValue.toString() + " which means a unit of " + unit);
                postWeatherUnit(unit);
                return true;
            }
        });

        // Postal Code
        EditTextPreference zipCodeOverridePreference = (EditTextPreference) preferenceManager.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
        // getPreferenceScreen().getSharedPreferences() reads the file named in onCreate.
        String existingZipcodeOverride = getPreferenceScreen().getSharedPreferences().getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
        // With no saved override, the field is pre-filled from the DEFAULT_ZIPCODE key.
        // EditTextPreference.setText also persists the text, so that default becomes the stored
        // override.
        if (Strings.isNullOrEmpty(existingZipcodeOverride)) {
            String appDefaultZipcdoe = getPreferenceScreen().getSharedPreferences().getString(AppSettings.DEFAULT_ZIPCODE, "");
            zipCodeOverridePreference.setText(appDefaultZipcdoe);
        }
        assert zipCodeOverridePreference != null;
        zipCodeOverridePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Context context = getActivity().getApplicationContext();
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                String overridePostalCode = (String) newValue;
                // Read before any change here, so it is the device-location state at the moment of
                // the edit.
                boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);
                Log.d(TAG, "Set the postal code to " + overridePostalCode + " shouldOverrideDeviceLocation was set to " + useDeviceLocation);
                // Clearing the postal code switches back to device location, and the event says so,
                // with a placeholder code that has no effect.
                if (Strings.isNullOrEmpty(overridePostalCode)) {
                    if (!useDeviceLocation) {
                        // Committed synchronously before the event is posted. A subscriber reading
                        // USE_DEVICE_LOCATION from these preferences therefore sees true.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(WeatherConditionsService.USE_DEVICE_LOCATION, true);
                        editor.commit();
                    }
                    postWeatherOverride(true, "unused");
                } else {
                    // A non-empty code is posted with the unchanged flag. For example, typing
                    // 12345 while device location is on posts useDeviceLocation true with postal
                    // code 12345.
                    postWeatherOverride(useDeviceLocation, overridePostalCode);
                }
                return true;
            }
        });

        // Use Location
        CheckBoxPreference shouldOverridePreference = (CheckBoxPreference) preferenceManager.findPreference(WeatherConditionsService.USE_DEVICE_LOCATION);
        assert (shouldOverridePreference != null);
        // The postal code field is editable only while the device-location box is unchecked.
        if (shouldOverridePreference.isChecked()) {
            zipCodeOverridePreference.setEnabled(false);
        } else {
            zipCodeOverridePreference.setEnabled(true);
        }
        // Preference.performClick toggles and saves the checkbox before calling this listener, so
        // the stored USE_DEVICE_LOCATION value already holds the post-click state.
        shouldOverridePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = getActivity().getApplicationContext();
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                String overridePostalCode = prefs.getString(WeatherConditionsService.SETTING_OVERRIDE_PC, "");
                Boolean useDeviceLocation = WeatherConditionsService.shouldUseDeviceLocation(context);
                Preference overridePreference = findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
                assert overridePreference != null;
                if (useDeviceLocation) {
                    Log.d(TAG, "We are using device location so we are disabling the useDeviceLocation postal code");
                    overridePreference.setEnabled(false);
                } else {
                    Log.d(TAG, "We are NOT using device location so we are enabling the useDeviceLocation postal code");
                    overridePreference.setEnabled(true);
                }
                // The saved postal code, empty if none, is posted even when device location is on.
                postWeatherOverride(useDeviceLocation, overridePostalCode);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The default preference list view is given a white background.
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // remove any options from menu so there is no search button
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up in the action bar, is handled as Back, and the superclass
        // result is then returned.
        getActivity().onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Otto posts synchronously on the calling thread, so subscribers run before the preference
     * listener returns true.
     */
    private void postWeatherUnit(WeatherUnit unit) {
        ChangeWeatherUnitsEvent event = ChangeWeatherUnitsEvent.builder()
                .units(unit)
                .build();
        getServicesBus().post(event);
    }

    private void postWeatherOverride(boolean deviceLocation, String postalCode) {
        OverrideWeatherLocationEvent event = OverrideWeatherLocationEvent.builder()
                .useDeviceLocation(deviceLocation)
                .postalCode(postalCode)
                .build();
        getServicesBus().post(event);
    }

    /**
     * Depends on getActivity(), so it only works while the fragment is attached. The cast throws
     * ClassCastException if the application object is not a MobileLocalNews.
     */
    public Bus getServicesBus() {
        return ((MobileLocalNews) getActivity().getApplicationContext()).getServicesBus();
    }

}
