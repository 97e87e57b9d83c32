package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.video.ProgressInfo;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;

/**
 * The media screen's own controls: the title on top and, at the bottom, the action (play/pause)
 * button, a seek bar that follows the progress source, and the caption, share and close buttons.
 * Presses go to the callbacks.
 */
public class VideoControlView extends LinearLayout {

    /** What the user asked for. */
    public interface VideoControlCallback {
        /** The action button was pressed; action is the label it showed. */
        void onActionPressed(String action);

        void onSharePressed();

        void onClosePressed();

        void onSeekTo(int positionMs);

        void onClosedCaptionPressed();
    }

    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final List<VideoControlCallback> mCallbacks = new ArrayList<>();
    private final TextView mTitle;
    private final Button mActionButton;
    private final SeekBar mSeekBar;
    private final Button mClosedCaptionButton;
    private final Button mShareButton;
    private Supplier<ProgressInfo> mProgressSource;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mProgressSource != null) {
                ProgressInfo progress = mProgressSource.get();
                // The seek bar counts milliseconds, so its progress is the position itself.
                mSeekBar.setMax(Math.max(0, progress.getDurationMs()));
                mSeekBar.setProgress(Math.max(0, progress.getPositionMs()));
            }
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mActionButton = new Button(context);
        mActionButton.setText("Play");
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = mActionButton.getText().toString();
                for (VideoControlCallback callback : mCallbacks) {
                    callback.onActionPressed(action);
                }
            }
        });
        bar.addView(mActionButton);

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    for (VideoControlCallback callback : mCallbacks) {
                        callback.onSeekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        bar.addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mClosedCaptionButton = addButton(bar, "CC");
        mShareButton = addButton(bar, "Share");
        addButton(bar, "Close");
    }

    private Button addButton(LinearLayout bar, final String word) {
        Button button = new Button(getContext());
        button.setText(word);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoControlCallback callback : mCallbacks) {
                    switch (word) {
                        case "CC":
                            callback.onClosedCaptionPressed();
                            break;
                        case "Share":
                            callback.onSharePressed();
                            break;
                        default:
                            callback.onClosePressed();
                            break;
                    }
                }
            }
        });
        bar.addView(button);
        return button;
    }

    public void addCallback(VideoControlCallback callback) {
        mCallbacks.add(callback);
    }

    /** Where the seek bar reads the player's position and duration, once a second. */
    public void setProgressSource(Supplier<ProgressInfo> progressSource) {
        mProgressSource = progressSource;
    }

    /** Shows the action's icon and word; the word is what a press reports. */
    public void updateActionButton(int iconResId, String label) {
        mActionButton.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        mActionButton.setText(label);
    }

    public void updateShareButton(boolean enabled) {
        mShareButton.setEnabled(enabled);
    }

    public void updateTitle(String title) {
        mTitle.setText(title);
    }

    /** The title shown, or null when none was set. */
    public String getTitle() {
        CharSequence title = mTitle.getText();
        return title.length() == 0 ? null : title.toString();
    }

    /** Makes the action, seek and caption controls usable again, as after an ad. */
    public void enablePlaybackControls() {
        mActionButton.setEnabled(true);
        mSeekBar.setEnabled(true);
        mClosedCaptionButton.setEnabled(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(mProgressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
