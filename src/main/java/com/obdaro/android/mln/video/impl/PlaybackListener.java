package com.obdaro.android.mln.video.impl;

/**
 * What a MediaController reports about the video it drives.
 */
public interface PlaybackListener {
    /** The video at url is prepared. */
    void onPlaybackReady(String url);

    void onPlaybackFinished();

    void onPlaybackError();

    void onVideoCloseRequested();
}
