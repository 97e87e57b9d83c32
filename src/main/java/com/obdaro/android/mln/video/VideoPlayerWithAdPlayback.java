package com.obdaro.android.mln.video;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * Joins the content player to the ads SDK: holds the content video while ads play, and hands the SDK
 * its ad player, ad UI container and content progress.
 */
public class VideoPlayerWithAdPlayback {

    /** Told when the content video has played to its end. */
    public interface OnContentCompleteListener {
        void onContentComplete();
    }

    private final BaseVideoPlayer mVideoPlayer;
    private final FrameLayout mAdUiContainer;
    private final VideoAdPlayer mVideoAdPlayer = new VideoAdPlayer() { };
    private final ContentProgressProvider mContentProgressProvider = new ContentProgressProvider() { };
    private OnContentCompleteListener mOnContentCompleteListener;
    private String mContentVideoUrl;
    private int mSavedPosition = 0;

    public VideoPlayerWithAdPlayback(Context context, BaseVideoPlayer videoPlayer, FrameLayout adUiContainer) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        // Registered before the screen's own callback, so content completion is known when the screen
        // hears onCompleted.
        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onCompleted() {
                if (mOnContentCompleteListener != null) {
                    mOnContentCompleteListener.onContentComplete();
                }
            }

            @Override
            public void onPlay() { }

            @Override
            public void onVideoPause() { }

            @Override
            public void onError() { }

            @Override
            public void onReady(String url) { }

            @Override
            public void onShareRequested() { }

            @Override
            public void onVideoCloseRequested() { }
        });
    }

    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        mOnContentCompleteListener = listener;
    }

    /** The content video; it is loaded into the player when content resumes after the ads. */
    public void setContentVideoPath(String url) {
        mContentVideoUrl = url;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    public void pauseContentForAdPlayback() {
        savePosition();
        mVideoPlayer.pause();
    }

    /**
     * Loads the content video when it is not the player's yet, and plays the player's video from the
     * saved position. Does nothing while the player has no video.
     */
    public void resumeContentAfterAdPlayback() {
        if (!Strings.isNullOrEmpty(mContentVideoUrl) && !Objects.equal(mContentVideoUrl, mVideoPlayer.getVideoPath())) {
            mVideoPlayer.setVideoPath(mContentVideoUrl);
        }
        if (!Strings.isNullOrEmpty(mVideoPlayer.getVideoPath())) {
            mVideoPlayer.seekTo(mSavedPosition);
            mVideoPlayer.play();
        }
    }

    public void savePosition() {
        mSavedPosition = mVideoPlayer.getCurrentPosition();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedPosition);
    }

    /** Shows or hides the ad UI. */
    public void setVisibility(int visibility) {
        mAdUiContainer.setVisibility(visibility);
    }
}
