/*
 * Leaves the tester page entry out of this category unless the app is in test mode, and lets every
 * other preference through.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Settings category that holds the entry to the tester page only in test mode.
 */
public class TesterEntryCategory extends PreferenceCategory {

    public TesterEntryCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onPrepareAddPreference(Preference preference) {
        // The entry is recognized by comparing its key with the tester page key string.
        boolean testerEntry = getContext().getString(R.string.pref_key_tester_page)
                .equals(preference.getKey());
        // Returning false keeps the preference out of the category. The tester entry gets in only
        // in test mode, and every preference still needs the superclass to accept it.
        return (MobileLocalNews.isInTestMode() || !testerEntry)
                && super.onPrepareAddPreference(preference);
    }
}
