/*
 * Robolectric tests that host SettingsFragment and the tester page in real activities, drive their
 * preferences the way a user would, and check the resulting shared preferences, server requests,
 * broadcasts, toasts and logs. The helpers imitate input: click locates the preference in the
 * screen's root adapter and fires onItemClick, change lets the preference's change listener veto
 * before storing a value, and press taps a dialog button. Both click and press idle the main
 * looper afterwards so posted work runs before the asserts. Push registration and weather lookups
 * finish asynchronously, so those tests poll with waitFor for up to 10 seconds.
 */
package com.obdaro.android.mln.settings;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.loadSettingsAndNavigation;
import static com.obdaro.android.mln.TestSupport.server;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.FrontPageRootMode;
import com.obdaro.android.mln.frontpage.AlertController;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsActivity;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static final String PLACE = AppSettings.CONDITIONS_LOCATION_NAME_KEY;
    private static final String TEMPERATURE = AppSettings.CONDITIONS_CURRENT_TEMP_KEY;

    /**
     * Sets up a plain Activity and adds the fragment with commitNow, so the preference screen
     * already exists when the fragment is returned.
     */
    private static PreferenceFragment open(PreferenceFragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Compares every root adapter item by identity and clicks each match at its own position. The
     * root adapter also lists preferences nested in categories, which lets the analytics entry
     * inside a group be clicked. A preference that is not on the screen is silently never clicked.
     */
    private static void click(PreferenceFragment fragment, Preference preference) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, i);
            }
        }
        // Runs work posted to the main looper, such as dialogs being shown, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mirrors the framework: the value is stored only if the listener accepts it. A preference
     * without a listener throws NullPointerException here, and anything that is not a
     * ListPreference is cast to EditTextPreference.
     */
    private static void change(Preference preference, String value) {
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog most recently shown under Robolectric, so it must be called after the
     * click that opens it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(app());
    }

    /**
     * True if any logged push registration request for app 1001 ends with the given opt-in suffix.
     */
    private static boolean registered(String state) {
        return server().requests().stream()
                .anyMatch(r -> r.startsWith("/push/register?app=1001&uuid=") && r.endsWith(state));
    }

    @Test
    public void notificationToggleStoresAndReportsTheChoice() {
        loadSettingsAndNavigation();
        PreferenceFragment screen = open(new SettingsFragment());
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("pref_key_notification_checkbox");
        assertTrue(box.isChecked());

        // The first click unchecks the box and stores OPTED_OUT, then re-registers with an empty
        // token, optin=2 and the current session id. The second click restores OPTED_IN and
        // optin=1.
        click(screen, box);
        assertEquals(PushUtils.OPTED_OUT, PushUtils.getOptInStatus(prefs()));
        String run = MLNSession.getExistingInstance(app()).getSessionId();
        waitFor(() -> registered("&token=&optin=2&run=" + run), 10000);
        click(screen, box);
        assertEquals(PushUtils.OPTED_IN, PushUtils.getOptInStatus(prefs()));
        waitFor(() -> registered("&token=&optin=1&run=" + run), 10000);
    }

    @Test
    public void notificationsNeedPushSettingsAndTesterPageNeedsTestMode() {
        loadSettingsAndNavigation();
        // Without the push registration URL, the notification checkbox is left off the screen, and
        // outside test mode the tester page is too.
        prefs().edit().remove(AppSettings.PUSH_REGISTRATION_URL).commit();
        PreferenceFragment screen = open(new SettingsFragment());
        assertNull(screen.findPreference("pref_key_notification_checkbox"));
        assertNull(screen.findPreference("pref_key_tester_page"));

        // The finally block switches test mode back off so later tests still see the tester page
        // hidden.
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "inTestMode", true);
        try {
            screen = open(new SettingsFragment());
            click(screen, screen.findPreference("pref_key_tester_page"));
            assertEquals(AdvancedSettingsActivity.class.getName(),
                    shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(MobileLocalNews.class, "inTestMode", false);
        }
    }

    @Test
    public void unitAndPostalCodeChangesStoreConditionsFromServer() {
        loadSettingsAndNavigation();
        PreferenceFragment screen = open(new SettingsFragment());
        Preference postal = screen.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
        // The postal code entry stays disabled while the device location is in use, and the click
        // at the USE_DEVICE_LOCATION preference enables it.
        assertFalse(postal.isEnabled());

        change(screen.findPreference(WeatherConditionsService.SETTING_WEATHER_UNITS), "C");
        // no location detected: the app's default postal code
        waitFor(() -> "22".equals(prefs().getString(TEMPERATURE, null)), 10000);
        assertEquals("New York, NY", prefs().getString(PLACE, null));

        click(screen, screen.findPreference(WeatherConditionsService.USE_DEVICE_LOCATION));
        assertTrue(postal.isEnabled());
        // A valid postal code fetches conditions for that place, stores them, and sends a
        // WEATHER_UPDATE_ACTION broadcast.
        change(postal, "60601");
        waitFor(() -> "Chicago, IL".equals(prefs().getString(PLACE, null)), 10000);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MobileLocalNews.WEATHER_UPDATE_ACTION.equals(i.getAction())));

        // an empty postal code goes back to the device's location
        change(postal, "");
        // Clearing the code turns device location back on and refetches the default place.
        assertTrue(WeatherConditionsService.shouldUseDeviceLocation(app()));
        waitFor(() -> "New York, NY".equals(prefs().getString(PLACE, null)), 10000);
    }

    @Test
    public void analyticsOptOutIsStoredAndHonouredByTheNextSession() {
        loadSettingsAndNavigation();
        // The value is stored before the fragment is opened, so the screen sees it at creation.
        prefs().edit().putString("100105", "UA-1-1").commit();
        PreferenceFragment screen = open(new SettingsFragment());
        // The analytics entry is found by position, as the first child of the third top-level
        // item, so reordering the screen changes what this reaches.
        Preference analytics = ((PreferenceGroup) screen.getPreferenceScreen().getPreference(2)).getPreference(0);

        click(screen, analytics);
        // The negative button of the analytics dialog is the one that stores the opt-out flag.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("MLNSession.GOOGLE_ANALYTICS_OPT_OUT", false));
        // The log is cleared first so only the next session's messages are searched.
        ShadowLog.clear();
        MLNSession.getNewInstance(app());
        assertTrue(ShadowLog.getLogsForTag("MLNSession").stream()
                .anyMatch(l -> l.msg.equals("Disabling Google Analytics due to user opt out")));
    }

    @Test
    public void testerPageClearsFlagsAndOverridesAdIdAndStyle() {
        // Starting from 5 makes the reset to -1 visible, and reading with a default of 0 tells a
        // cleared value apart from a missing one.
        prefs().edit().putLong(AlertController.USER_CLOSED_ALERT_TIME, 5).commit();
        PreferenceFragment page = (PreferenceFragment) Robolectric.buildActivity(AdvancedSettingsActivity.class)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);

        // The tester page reached through AdvancedSettingsActivity's content fragment clears this
        // flag to -1 and reports the push access reset in a toast.
        click(page, page.findPreference("AdvancedSettingsFragment.CLEAR_USER_DISMISSED"));
        assertEquals(-1, prefs().getLong(AlertController.USER_CLOSED_ALERT_TIME, 0));
        click(page, page.findPreference("AdvancedSettingsFragment.CLEAR_LAST_PUSH_ACCESS"));
        assertEquals("Cleared last access time for all subcategories", ShadowToast.getTextOfLatestToast());

        Preference adId = page.findPreference(AdvancedSettingsFragment.PREFS_TESTER_SELECT_AD_ID);
        click(page, adId);
        AlertDialog networks = dialog();
        // The network list opens with item 0 checked. Choosing the custom network opens a second
        // dialog holding an EditText.
        assertEquals(0, networks.getListView().getCheckedItemPosition());
        shadowOf(networks).clickOnItem(AdvancedSettingsFragment.AD_NETWORK_CUSTOM);
        ((EditText) shadowOf(dialog()).getView()).setText("my-ad-unit");
        // The inner dialog is confirmed before the list dialog, and only then is the typed ad unit
        // id stored.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        press(networks, AlertDialog.BUTTON_POSITIVE);
        assertEquals("my-ad-unit", prefs().getString(AdvancedSettingsFragment.PREFS_TESTER_SELECT_AD_ID, null));

        Preference style = page.findPreference(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_STYLE);
        change(style, AdvancedSettingsFragment.DRAWER_MODE);
        assertEquals("Drawer", style.getSummary());
        // resetMode drops the cached mode so that getMode reads the style override again. Drawer
        // gives CategoryRootMode, and front page gives FrontPageRootMode.
        MobileLocalNews.resetMode();
        assertTrue(MobileLocalNews.getMode(app()) instanceof CategoryRootMode);
        change(style, AdvancedSettingsFragment.FRONTPAGE_MODE);
        MobileLocalNews.resetMode();
        assertTrue(MobileLocalNews.getMode(app()) instanceof FrontPageRootMode);
    }

    @Test
    public void weatherUnitParsing() {
        // Parsing accepts lower-case "c" and upper-case "F", and null falls back to FAHRENHEIT.
        assertEquals(WeatherUnit.CELSIUS, WeatherUnit.fromString("c"));
        assertEquals(WeatherUnit.FAHRENHEIT, WeatherUnit.fromString("F"));
        assertEquals(WeatherUnit.FAHRENHEIT, WeatherUnit.fromString(null));
    }
}
