/*
 * Shows the advanced settings fragment as the whole content of the screen.
 */
package com.obdaro.android.mln.tester;

import android.os.Bundle;

import com.obdaro.android.mln.application.MLNSessionActivity;

/**
 * Hosts the tester's advanced settings page.
 */
public class AdvancedSettingsActivity extends MLNSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the framework restores the fragment it already had, so
        // adding a new one here would make a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AdvancedSettingsFragment())
                    .commit();
        }
    }
}
