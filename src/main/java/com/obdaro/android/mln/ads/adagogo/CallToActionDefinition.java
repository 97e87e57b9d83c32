package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;

import java.io.Serializable;

/**
 * One call to action of an Adagogo ad: its type, its value (for a reminder, what to be reminded
 * of) and a short text to show with it.
 */
public class CallToActionDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private AdagogoCallToActionType type;
    private String value;
    private String displayable;

    public AdagogoCallToActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getSimpleDisplayable() {
        return displayable;
    }
}
