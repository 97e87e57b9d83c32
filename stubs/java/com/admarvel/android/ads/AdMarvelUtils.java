// Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads); ad services are not rebuilt.
package com.admarvel.android.ads;

public class AdMarvelUtils {
    /** Why a banner request failed. */
    public enum ErrorReason {
        NO_AD_FOUND
    }
}
