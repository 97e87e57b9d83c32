// Stand-in for Google Mobile Ads (com.google.android.gms.ads.doubleclick); ad services are not rebuilt.
package com.google.android.gms.ads.doubleclick;

/** A banner request; the stand-in carries nothing. */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
