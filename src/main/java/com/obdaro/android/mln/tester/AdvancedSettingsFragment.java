/*
 * Hosts the tester's advanced settings screen, where testers override the ad network id and the
 * root or front-page style, and reset several stored flags. On creation it binds the screen to the
 * app's shared preferences file, wires click handlers for the reset entries, the ad-id dialog and
 * the style list, and then fills in the summaries. While the fragment lives it listens for
 * preference changes so the host and ad-id summaries follow the stored values. The static getters
 * let other code read the style override from any SharedPreferences. OverrideAdSelector holds the
 * dialog's pending choice and writes it only when OK is pressed.
 */
package com.obdaro.android.mln.tester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.frontpage.AlertController;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Fragment for the tester advanced settings page.
 */

public class AdvancedSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Every key below is built from the class's simple name, so renaming the class changes the
     * keys and loses values already stored.
     */
    private final static String TAG = AdvancedSettingsFragment.class.getSimpleName();

    public final static String PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE = TAG + ".SHOULD_OVERRIDE_SETTINGS_SOURCE";
    public final static String PREFS_TESTER_SETTINGS_OVERRIDE = TAG + ".OVERRIDE_SETTINGS_SOURCE";
    public final static String PREFS_TESTER_DISABLE_ADS = TAG + ".DISABLE_ADS";
    public final static String PREFS_TESTER_CLEAR_USER_DISMISSED = TAG + ".CLEAR_USER_DISMISSED";
    public final static String PREFS_TESTER_SHOW_HIDDEN_CONTENT = TAG + ".SHOW_HIDDEN_CONTENT";
    public final static String PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS = TAG + ".CLEAR_LAST_PUSH_ACCESS";
    public final static String PREFS_TESTER_CLEAR_SHOWN_DRAWER = TAG + ".CLEAR_SHOWN_DRAWER";
    public final static String PREFS_TESTER_SELECT_AD_ID = TAG + ".SELECT_AD_ID";
    public final static String PREFS_TESTER_OVERRIDE_STYLE = TAG + ".OVERRIDE_STYLE";
    /**
     * Both mode values are compared against the raw value stored for the style override, so they
     * must match the list values declared for that preference.
     */
    public final static String FRONTPAGE_MODE = "-1";
    public final static String DRAWER_MODE = "0";
    public final static String DISABLE_OVERRIDE = TAG + ".DISABLE_OVERRIDE";
    /**
     * Index 0 in both arrays means no override, and index i in AD_NETWORKS labels
     * AD_NETWORK_ID[i]; AD_NETWORKS has one extra trailing "Custom" entry, so the two arrays must
     * be kept aligned.
     */
    public final static String[] AD_NETWORKS = {"Override Disabled", "Millennial", "AdMarvel", "Verve", "AdMob", "Custom"};
    public final static String[] AD_NETWORK_ID = {null, "YOUR_MILLENNIAL_AD_ID", "YOUR_ADMARVEL_AD_ID", "YOUR_VERVE_AD_ID", "YOUR_ADMOB_AD_ID"};
    /**
     * With five ids this is 5, which is exactly the index of "Custom" in AD_NETWORKS.
     */
    public final static int AD_NETWORK_CUSTOM = AD_NETWORK_ID.length;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
        // The name and mode must be set before the XML is inflated so the inflated preferences
        // read and write the same file that MobileLocalNews and the static getters use.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.tester_preferences);
        // Paired with the unregister call in onDestroy; the listener keeps the host and ad-id
        // summaries current.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);


        Preference clearDismissPref =
                findPreference(getString(R.string.PREFS_TESTER_CLEAR_USER_DISMISSED));
        clearDismissPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                // Writes -1 rather than removing the key, so readers of that key see an explicit
                // reset value.
                prefs.edit().putLong(AlertController.USER_CLOSED_ALERT_TIME, -1).apply();
                Toast alert = Toast.makeText(getActivity(), "Cleared last user alert dismissal", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        Preference clearQuickLook = findPreference(getString(R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS));
        clearQuickLook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ContentWarden.clearAllLastAccesssedPrefs(getActivity());
                Toast alert = Toast.makeText(getActivity(), "Cleared last access time for all subcategories", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        Preference clearDrawerPref = findPreference(getString(R.string.PREFS_TESTER_CLEAR_SHOWN_DRAWER));
        clearDrawerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity().getApplicationContext());
                prefs.edit().putBoolean(AppSettings.SHOWN_DRAWER_ON_FIRST_OPEN, false).apply();
                Toast alert = Toast.makeText(getActivity(), "Cleared show drawer on initial open flag", Toast.LENGTH_SHORT);
                alert.show();
                return true;
            }
        });

        // Handlers are attached first, then both summaries are filled from the stored values so
        // they are correct before any change event arrives.
        setupOverrideAdNetwork();
        setupOverrideListPreference();
        updateSummaries();
        updateSelectAdSummary();
    }

    /**
     * Opens a single-choice dialog whose preselected row reflects the stored id: null selects 0, a
     * preset id selects its index, and anything else selects Custom.
     */
    public void setupOverrideAdNetwork()
    {
        findPreference(getString(R.string.PREFS_TESTER_SELECT_AD_ID)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Context context = getActivity();
                        // The activity can already be detached when the click is delivered;
                        // returning false skips the dialog.
                        if (context == null) {
                            Log.w(TAG, "Skipping ad network selection, context is null when " +
                                     "trying to bring dialog up");
                            return false;
                        }
                        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                        String currentAdOverride = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
                        int currentAdOverrideIndex = AD_NETWORK_CUSTOM;
                        if (currentAdOverride != null) {
                            // The search starts at 1 because slot 0 is null. For example,
                            // "YOUR_VERVE_AD_ID" gives 3, while an unlisted "abc123" keeps the
                            // default 5 (Custom).
                            for (int i=1; i<AD_NETWORK_ID.length; i++) {
                                if (currentAdOverride.equals(AD_NETWORK_ID[i])) {
                                    currentAdOverrideIndex = i;
                                    break;
                                }
                            }
                        } else {
                            currentAdOverrideIndex = 0;
                        }
                        // The selector is seeded with the stored id, so pressing OK without
                        // touching the list writes the same value back.
                        DialogInterface.OnClickListener adIdSelector =
                            new OverrideAdSelector(context, prefs, currentAdOverride);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                        alertBuilder.setTitle(R.string.select_id_dialog_title);
                        // One listener receives both row taps (as the row index) and the OK button
                        // (as BUTTON_POSITIVE); row taps only change the pending choice, and only
                        // OK saves it.
                        alertBuilder.setSingleChoiceItems(AD_NETWORKS, currentAdOverrideIndex,
                                                          adIdSelector);
                        alertBuilder.setPositiveButton(R.string.ok, adIdSelector);
                        alertBuilder.setCancelable(true);
                        alertBuilder.show();
                        return true;
                    }
                }
        );
    }

    public void setupOverrideListPreference()
    {
        // Maps the new raw value to its display label by position. With entry values ["a","b","c"]
        // and "b" the index is 1; if nothing matches, the index equals the array length and the
        // summary becomes "Unknown".
        final Preference.OnPreferenceChangeListener changeListener =
            new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue)
            {
                final ListPreference listPreference = (ListPreference) preference;
                int valueIdx = 0;
                for (CharSequence value : listPreference.getEntryValues()) {
                    if (value.equals(newValue)) {
                        break;
                    }
                    ++valueIdx;
                }
                CharSequence[] entries = listPreference.getEntries();
                CharSequence summary = (valueIdx < entries.length) ? entries[valueIdx] : "Unknown";
                preference.setSummary(summary);
                // Returning true lets the new value be persisted.
                return true;
            }
        };
        ListPreference styleOverride = (ListPreference) findPreference(getString(R.string.PREFS_TESTER_OVERRIDE_STYLE));
        styleOverride.setOnPreferenceChangeListener(changeListener);
        // Sets the initial summary from the stored entry, because the change listener fires only
        // on later edits.
        styleOverride.setSummary(styleOverride.getEntry());
    }

    @Override
    public void onDestroy()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    /**
     * Null or DISABLE_OVERRIDE gives absent, "0" gives DRAWER_MODE, and every other stored value
     * maps to FRONTPAGE_MODE; for example, "2" yields "-1".
     */
    public static Optional<String> getOverrideRootModeString(final SharedPreferences prefs)
    {
        final String styleOverride = prefs.getString(PREFS_TESTER_OVERRIDE_STYLE, null);
        Optional<String> result;
        if (styleOverride == null || DISABLE_OVERRIDE.equals(styleOverride)) {
            result = Optional.absent();
        } else if (DRAWER_MODE.equals(styleOverride)) {
            result = Optional.fromNullable(DRAWER_MODE);
        } else {
            result = Optional.fromNullable(FRONTPAGE_MODE);
        }
        return result;
    }

    /**
     * Returns the stored value itself only when it is neither unset, disabled nor drawer mode, so
     * "2" yields "2" here while the root-mode getter yields "-1" for it.
     */
    public static Optional<String> getOverrideFrontPageStyleString(final SharedPreferences prefs)
    {
        final String styleOverride = prefs.getString(PREFS_TESTER_OVERRIDE_STYLE, null);
        Optional<String> result;
        if (styleOverride == null ||
            DISABLE_OVERRIDE.equals(styleOverride) ||
            DRAWER_MODE.equals(styleOverride)) {
            result = Optional.absent();
        } else {
            result = Optional.fromNullable(styleOverride);
        }
        return result;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only these two keys refresh summaries; the style list updates its own summary through
        // its change listener.
        if (key.equals(PREFS_TESTER_SETTINGS_OVERRIDE)) {
            updateSummaries();
        } else if (key.equals(PREFS_TESTER_SELECT_AD_ID)) {
            updateSelectAdSummary();
        }
    }

    private void updateSummaries()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // This lookup uses the constant rather than a string resource, so the XML entry's key must
        // equal PREFS_TESTER_SETTINGS_OVERRIDE.
        Preference connectionPref = findPreference(PREFS_TESTER_SETTINGS_OVERRIDE);
        connectionPref.setSummary("Using host: " + prefs.getString(PREFS_TESTER_SETTINGS_OVERRIDE, "none"));
    }

    private void updateSelectAdSummary()
    {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        String summary = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
        if (summary != null) {
            int overrideIdx = AD_NETWORK_CUSTOM;
            // Slot 0 is null, and equals(null) is false, so a non-null stored id never matches it.
            // A preset id is shown by network name, for example "YOUR_ADMOB_AD_ID" becomes "Ad Id
            // Overridden : AdMob", while any other id is shown raw.
            for (int i=0; i< AD_NETWORK_ID.length; i++) {
                if (summary.equals(AD_NETWORK_ID[i])) {
                    overrideIdx = i;
                    break;
                }
            }
            summary = (overrideIdx == AD_NETWORK_CUSTOM) ? summary : AD_NETWORKS[overrideIdx];
            summary = "Ad Id Overridden : " + summary;
        } else {
            summary = getString(R.string.select_ad_id_summary);
        }
        findPreference(PREFS_TESTER_SELECT_AD_ID).setSummary(summary);
    }

    /** Functor to handle the click of the select override Ad Network index and
     *  save it out. For simplicity, also handles prompting user for custom override
     */
    public static class OverrideAdSelector implements DialogInterface.OnClickListener {

        /**
         * Weak references keep this dialog listener from holding the activity or the preferences
         * alive; the getters return null once they are collected.
         */
        private final WeakReference<Context> wContext;
        private final WeakReference<SharedPreferences> wPrefs;
        /**
         * The pending id chosen in the dialog; null means the override is disabled.
         */
        private String mAdNetwork = null;

        public OverrideAdSelector(Context context, SharedPreferences prefs, String currentAdId)
        {
            wContext = new WeakReference<>(context);
            wPrefs = new WeakReference<>(prefs);
            mAdNetwork = currentAdId;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int button)
        {
            // BUTTON_POSITIVE is negative, so it must be tested before the index comparison, which
            // would otherwise accept it and index the id array with a negative number.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Hit Ok, set saved Ad network parameter.
                updateOverrideAdNetwork();
            } else if (button < AD_NETWORK_CUSTOM) {
                // Row 0 stores null, which clears the override once OK is pressed.
                mAdNetwork = AD_NETWORK_ID[button];
            } else {
                requestCustomOverride();
            }
        }

        private void updateOverrideAdNetwork()
        {
            // Throws NullPointerException with this message if the context has already been
            // collected.
            Context context = Preconditions.checkNotNull(wContext.get(),
                                                         "Unable to get context when attempting " +
                                                                "to write override ad network id");
            SharedPreferences prefs = Preconditions.checkNotNull(wPrefs.get(),
                                                             "Unable to get SharedPreferences when" +
                                                                " attempting to write override ad" +
                                                                " network id");
            // Under the SharedPreferences editor contract, putting null removes the key, so
            // getString then returns its default and the override counts as disabled. commit
            // writes synchronously and triggers the fragment's listener, which refreshes the
            // summary.
            prefs.edit()
                 .putString(PREFS_TESTER_SELECT_AD_ID, mAdNetwork)
                 .commit();
            String updateMsg = "Setting AD_ID to ";
            if (mAdNetwork != null) {
                updateMsg += mAdNetwork;
            } else {
                updateMsg += "Default";
            }
            Toast.makeText(context, updateMsg, Toast.LENGTH_SHORT).show();
        }

        private void requestCustomOverride()
        {
            Context context = Preconditions.checkNotNull(wContext.get(),
                                                         "Activity is gone when requesting custom " +
                                                                 "override ad id");
            // The field is prefilled with the current id and fully selected, so typing replaces
            // it.
            final EditText text = new EditText(context);
            if (mAdNetwork != null) {
                text.setText(mAdNetwork);
                text.setSelection(0, mAdNetwork.length());
            }
            new AlertDialog.Builder(context)
                           .setTitle("Enter Ad Id")
                           .setView(text)
                           .setPositiveButton(R.string.ok,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialogInterface, int i)
                                       {
                                           // This updates only the pending id; it reaches storage
                                           // when the outer dialog's OK is pressed. An empty entry
                                           // stores "", which later shows as a custom id, and
                                           // cancelling keeps the previous pending value.
                                           mAdNetwork = text.getText().toString();
                                       }
                                   }
                           )
                           .setCancelable(true)
                           .show();
        }
    }

}
