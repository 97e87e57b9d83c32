// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service that is not rebuilt:
// the ads loader reports an ad error for every request, so content plays.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/** Where ads would be shown: the player that plays them and the view that holds their UI. */
public class AdDisplayContainer {

    /** No ad is ever shown, so the player is not kept. */
    public void setPlayer(VideoAdPlayer player) {
    }

    /** No ad is ever shown, so the container is not kept. */
    public void setAdContainer(ViewGroup adContainer) {
    }
}
