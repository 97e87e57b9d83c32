package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.VideoPlayer.PlayerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView with its MediaController laid over it. The controller drives the view and reports to
 * this player, which hands the reports on to its PlayerCallbacks and keeps the screen's control
 * showing the play state.
 */
public class BaseVideoPlayer extends FrameLayout implements PlaybackListener {

    private final List<PlayerCallback> mCallbacks = new ArrayList<>();
    private final MediaController mController;
    private final VideoControlView mControl;
    private final VideoView mVideoView;

    public BaseVideoPlayer(Context context, MediaController controller, VideoControlView control) {
        super(context);
        mController = controller;
        mControl = control;
        // Opaque, so the screen's control under the player only shows when the player is hidden.
        setBackgroundColor(Color.BLACK);
        // Every start and pause of the view, whoever asks for it, is reported as onPlay / onVideoPause.
        mVideoView = new VideoView(context) {
            @Override
            public void start() {
                super.start();
                if (getVideoPath() != null) {
                    mControl.updateActionButton(R.drawable.pause, "Pause");
                    for (PlayerCallback callback : mCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void pause() {
                super.pause();
                mControl.updateActionButton(R.drawable.play, "Play");
                for (PlayerCallback callback : mCallbacks) {
                    callback.onVideoPause();
                }
            }
        };
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // A fixed id lets the controller's saved state (url, title, position) come back on recreation.
        mController.setId(R.id.media_controller);
        addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mController.attachToComponents(mVideoView, this);
    }

    public void addPlayerCallback(PlayerCallback callback) {
        mCallbacks.add(callback);
    }

    /** Loads the video, titled as the screen's control shows it. */
    public void setVideoPath(String path) {
        mController.setPlayableUrl(path, mControl.getTitle());
    }

    /** The url of the loaded video, or null. */
    public String getVideoPath() {
        return mController.getCurrentPlaybackUrl();
    }

    public void play() {
        mController.startPlayback();
    }

    public void pause() {
        mController.pausePlayback();
    }

    public void seekTo(int positionMs) {
        mVideoView.seekTo(positionMs);
    }

    public boolean isPlaying() {
        return mController.isPlaying();
    }

    public int getDuration() {
        return mVideoView.getDuration();
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    /** Moves the controller's captions to the next track, as its own caption button does. */
    public void onClosedCaptionPressed() {
        View captionButton = mController.findViewById(R.id.attachmentPreview);
        captionButton.callOnClick();
    }

    @Override
    public void onPlaybackReady(String url) {
        for (PlayerCallback callback : mCallbacks) {
            callback.onReady(url);
        }
    }

    @Override
    public void onPlaybackFinished() {
        mControl.updateActionButton(R.drawable.play, "Play");
        for (PlayerCallback callback : mCallbacks) {
            callback.onCompleted();
        }
    }

    @Override
    public void onPlaybackError() {
        for (PlayerCallback callback : mCallbacks) {
            callback.onError();
        }
    }

    @Override
    public void onVideoCloseRequested() {
        for (PlayerCallback callback : mCallbacks) {
            callback.onVideoCloseRequested();
        }
    }
}
