package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a call-to-action link of an Adagogo ad: hosts the call-to-action activity of the
 * type in {@link #EXTRA_TYPE} as its child (the call-to-action screens build their dialogs on
 * their parent).
 */
public class CallToActionHostActivity extends ActivityGroup {
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdagogoCallToActionType type = (AdagogoCallToActionType) getIntent().getSerializableExtra(EXTRA_TYPE);
        final Intent child = new Intent(getIntent()).setClass(this, type.getActivityClass());
        setContentView(getLocalActivityManager().startActivity(type.name(), child).getDecorView());
    }
}
