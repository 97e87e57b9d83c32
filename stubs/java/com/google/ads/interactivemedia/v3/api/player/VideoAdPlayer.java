// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api.player;

/** The app's player that ads would be played on; the stand-in plays no ad, so it calls nothing here. */
public interface VideoAdPlayer {
}
