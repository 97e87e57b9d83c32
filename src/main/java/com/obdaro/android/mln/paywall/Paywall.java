package com.obdaro.android.mln.paywall;

/**
 * The paywall a session runs under, as configured by the settings (setting 100114).
 */
public enum Paywall {
    /** No paywall: all content is free. */
    NONE
}
