package com.obdaro.android.mln.video;

/**
 * Holds what a content video player reports.
 */
public interface VideoPlayer {

    /** What a player reports to the screen that shows it. */
    interface PlayerCallback {
        void onPlay();

        void onVideoPause();

        void onError();

        void onCompleted();

        /** The video at url is prepared and can be played. */
        void onReady(String url);

        void onShareRequested();

        void onVideoCloseRequested();
    }
}
