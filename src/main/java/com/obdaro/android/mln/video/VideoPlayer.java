package com.obdaro.android.mln.video;

/**
 * A player of one content video at a time.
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

    void addPlayerCallback(PlayerCallback callback);

    void setVideoPath(String path);

    void play();

    void pause();

    void seekTo(int positionMs);

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();
}
