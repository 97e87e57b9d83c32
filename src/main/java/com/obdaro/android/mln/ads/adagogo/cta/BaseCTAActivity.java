package com.obdaro.android.mln.ads.adagogo.cta;

import android.os.Bundle;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.application.MLNSessionActivity;
import com.google.common.base.Optional;

/**
 * Base of the call-to-action screens. Reads the ad from its intent ({@link #EXTRA_AD}) and hands
 * it, with the ad's call to action of {@link #getType()}, to {@link #onCreateCallToAction}; without
 * either it finishes at once.
 */
public abstract class BaseCTAActivity extends MLNSessionActivity {
    public static final String EXTRA_AD = "EXTRA_AD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdagogoAd ad = (AdagogoAd) getIntent().getSerializableExtra(EXTRA_AD);
        final Optional<CallToActionDefinition> action = ad == null
                ? Optional.<CallToActionDefinition>absent() : ad.getCallToAction(getType());
        if (action.isPresent()) {
            onCreateCallToAction(ad, action.get());
        } else {
            finish();
        }
    }

    protected abstract AdagogoCallToActionType getType();

    protected abstract void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition action);
}
