// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api.player;

/** Tells the SDK how far content has played, for timing ads; the stand-in times no ad, so it asks nothing. */
public interface ContentProgressProvider {
}
