package com.obdaro.android.mln.ads.adagogo.cta;

/**
 * The calls to action an Adagogo ad can offer, each with the activity that runs it.
 */
public enum AdagogoCallToActionType {
    REMINDER(RemindMeCallToAction.class);

    private final Class<? extends BaseCTAActivity> activityClass;

    AdagogoCallToActionType(Class<? extends BaseCTAActivity> activityClass) {
        this.activityClass = activityClass;
    }

    public Class<? extends BaseCTAActivity> getActivityClass() {
        return activityClass;
    }
}
