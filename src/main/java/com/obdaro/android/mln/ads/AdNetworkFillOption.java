package com.obdaro.android.mln.ads;

/**
 * Which kinds of ads the app may fill, as stored under AppSettings.AD_FILL_OPTION.
 */
public enum AdNetworkFillOption {
    /** No ads at all. */
    NONE("none"),
    /** Only the DFP banner. */
    DFP_ONLY("dfp_only"),
    /** Every kind: banners, the app's own Adagogo ads (app-open and stream) and backfill. */
    ALL("all");

    private final String value;

    AdNetworkFillOption(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The option stored under the given value, or null for an unknown value.
     */
    public static AdNetworkFillOption instance(String value) {
        for (AdNetworkFillOption option : values()) {
            if (option.value.equals(value)) {
                return option;
            }
        }
        return null;
    }

    public boolean enableBanners() {
        return this != NONE;
    }

    public boolean enableArticleListAds() {
        return this == ALL;
    }
}
