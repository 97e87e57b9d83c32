package com.obdaro.android.mln.video.impl;

import android.media.MediaPlayer;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The tracks of the media a player has prepared, each with its index in the media (the number that
 * MediaPlayer.selectTrack takes).
 */
public class TrackInfoData {

    private final MediaPlayer.TrackInfo[] mTrackInfos;

    /** No media: no tracks. */
    public TrackInfoData() {
        this(new MediaPlayer.TrackInfo[0]);
    }

    public TrackInfoData(MediaPlayer.TrackInfo[] trackInfos) {
        mTrackInfos = trackInfos == null ? new MediaPlayer.TrackInfo[0] : trackInfos;
    }

    /** The tracks of the given MediaPlayer.TrackInfo type, in media order. */
    public List<PositionedTrackInfo> getPositionedTrackInfosForType(int trackType) {
        ImmutableList.Builder<PositionedTrackInfo> result = ImmutableList.builder();
        for (int i = 0; i < mTrackInfos.length; i++) {
            if (mTrackInfos[i] != null && mTrackInfos[i].getTrackType() == trackType) {
                result.add(new PositionedTrackInfo(i));
            }
        }
        return result.build();
    }

    /** True when the media has a timed-text track. */
    public boolean isClosedCaptioningAvailable() {
        return !getPositionedTrackInfosForType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT).isEmpty();
    }

    /** A track and its index in the media. */
    public static class PositionedTrackInfo {
        private final int mPositionInMedia;

        PositionedTrackInfo(int positionInMedia) {
            mPositionInMedia = positionInMedia;
        }

        public int getPositionInMedia() {
            return mPositionInMedia;
        }
    }
}
