// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

/** Why no ad could be played. */
public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
