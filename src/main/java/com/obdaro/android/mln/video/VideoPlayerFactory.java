package com.obdaro.android.mln.video;

import android.content.Context;
import android.view.ViewGroup;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.JellyBeanMediaController;
import com.obdaro.android.mln.video.impl.VideoControlView;

/**
 * Creates the content player: a VideoView driven by a JellyBeanMediaController.
 */
public final class VideoPlayerFactory {

    private VideoPlayerFactory() {
    }

    /**
     * @param parent  the layout the caller adds the player to
     * @param control the screen's control, kept in step with the player's play state
     */
    public static BaseVideoPlayer createPlayer(Context context, ViewGroup parent, VideoControlView control) {
        return new BaseVideoPlayer(context, new JellyBeanMediaController(context), control);
    }
}
