/*
 * An immutable pair of a player's position and a video's duration, built with a Builder whose
 * setters can be chained.
 */
package com.obdaro.android.mln.video;

/**
 * A player's position and the video's duration, in milliseconds.
 */
public class ProgressInfo {
    private final int mDurationMs;
    private final int mPositionMs;

    /**
     * Copies the builder's values, so changing the builder afterwards does not change an object it
     * already built.
     */
    private ProgressInfo(Builder builder) {
        mDurationMs = builder.mDurationMs;
        mPositionMs = builder.mPositionMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getDurationMs() {
        return mDurationMs;
    }

    public int getPositionMs() {
        return mPositionMs;
    }

    public static class Builder {
        /**
         * A value that is never set stays 0, so a ProgressInfo built without setters reports 0 ms
         * for both.
         */
        private int mDurationMs;
        private int mPositionMs;

        public Builder withDurationMs(int durationMs) {
            mDurationMs = durationMs;
            return this;
        }

        public Builder withPositionMs(int positionMs) {
            mPositionMs = positionMs;
            return this;
        }

        public ProgressInfo build() {
            return new ProgressInfo(this);
        }
    }
}
