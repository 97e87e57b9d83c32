// Stand-in for Google Mobile Ads mediation (com.google.android.gms.ads.mediation); ad services are not rebuilt.
package com.google.android.gms.ads.mediation;

/** What the mediation host knows about an ad request. */
public interface MediationAdRequest {
}
