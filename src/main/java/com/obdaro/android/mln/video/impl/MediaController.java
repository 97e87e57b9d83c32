package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The playback UI laid over a VideoView: it drives the view and reports to a PlaybackListener.
 */
public abstract class MediaController extends FrameLayout {

    public MediaController(Context context) {
        super(context);
    }

    /** Takes over the view's playback and reports to the listener; must come before setPlayableUrl. */
    public abstract void attachToComponents(VideoView videoView, PlaybackListener listener);

    public abstract void setPlayableUrl(String url, String title);

    public abstract String getCurrentPlaybackUrl();

    public abstract boolean isPlaying();

    public abstract void startPlayback();

    public abstract void pausePlayback();
}
