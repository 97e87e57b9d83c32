/*
 * A settings entry that opens a dialog when tapped. The dialog reuses the entry's title and
 * summary and offers two buttons, each wired to a listener that records one side of the choice.
 */
package com.obdaro.android.mln.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obdaro.android.mln.R;

/**
 * Settings entry that asks whether Google Analytics may record; the choice is stored by
 * {@link com.obdaro.android.mln.session.MLNSession#setGoogleAppOptOut}.
 */
public class GoogleAnalyticsPreference extends Preference {

    public GoogleAnalyticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // The dialog has no other button, so closing it without pressing one records no choice.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMessage(getSummary())
                .setPositiveButton(R.string.google_analytics_opt_in,
                        new GoogleAppOptInListener(getContext()))
                .setNegativeButton(R.string.google_analytics_opt_out,
                        new GoogleAppOptOutListener(getContext()))
                .show();
    }
}
