/*
 * Drives an on-screen control overlay for a VideoView: it becomes the view's prepared, completion
 * and error listener, and shows top and bottom bars with play/pause, a seek bar, time labels,
 * share and close buttons, plus timed-text captions picked from the player's tracks.
 * attachToComponents must run before setPlayableUrl, which throws otherwise. onPrepared keeps the
 * MediaPlayer, starts the once-a-second progress updater and decides whether the caption button
 * appears. A Handler subclass runs the show and fade-out messages, and SavedState carries
 * position, URL and title across view state saving. View, player and listener are held weakly, so
 * the controller does not keep them alive.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBeanMediaController extends MediaController
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		           MediaPlayer.OnInfoListener {

	private static final String TAG = JellyBeanMediaController.class.getSimpleName();

	/**
	 * Message codes read by VideoControllerHandler: FADE_OUT hides the bars and SHOW brings them
	 * back.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW = 2;
	/**
	 * Built in init. The bottom pair moves by the bar's own height downward, and the top pair
	 * moves upward.
	 */
	private Animation mSlideInBotAni = null;
	private Animation mSlideOutBotAni = null;
	private Animation mSlideInTopAni = null;
	private Animation mSlideOutTopAni = null;
	/**
	 * These start as empty references, so every get() returns null until attachToComponents or
	 * onPrepared fills them; each use checks for null.
	 */
	private WeakReference<PlaybackListener> wListener = new WeakReference<>(null);
	private WeakReference<MediaPlayer> wPlayer = new WeakReference<>(null);
	private WeakReference<VideoView> wVideoView = new WeakReference<>(null);
	private ViewGroup topBarLayout = null;
	private ViewGroup bottomBarLayout = null;
	private TextView videoTitle = null;
	private ImageView actionButton = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	private SeekBar seekBar = null;
	private ImageView closedCaptionButton = null;
	private ImageView shareButton = null;
	private ImageView closeButton = null;
	private TextView closedCaptionView;
	private String mUrl;
	private String mTitle;
	/**
	 * Playback position in milliseconds. UpdateRunnable refreshes it on each tick, and
	 * onSaveInstanceState stores it one second earlier.
	 */
	private int currentPosition = 0;
	/** A position restored with the saved state, sought once the restored video is prepared. */
	private int mRestoredPosition = 0;
	/**
	 * Shared buffer behind mFormatter. stringForTime empties it before each format, so one
	 * Formatter can be reused.
	 */
	private StringBuilder mFormatBuilder = new StringBuilder();
	private Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	private UpdateRunnable mUpdateRunnable = null;
	private VideoControllerHandler mHandler = null;
	private boolean isAttached = false;
	/**
	 * Starts empty, so the caption click handler can query it before the first onPrepared replaces
	 * it with the real track list.
	 */
	private TrackInfoData trackInfoData = new TrackInfoData();
	/**
	 * Set from the caption formatter's result. When true, showClosedCaptionButton clicks the
	 * button once, which turns on the first caption track.
	 */
	private boolean mForceEnableCaptions = false;

	public JellyBeanMediaController(Context context) {
		super(context);
		init();
	}

	/**
	 * The target visibility is applied only when the animation ends, so a bar that is sliding out
	 * stays visible until it leaves. Setting the listener replaces any earlier one on this shared
	 * Animation instance.
	 */
	private void animateBar(final ViewGroup bar, Animation animation, final int endVisibility) {
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bar.setVisibility(endVisibility);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		bar.startAnimation(animation);
	}

	/**
	 * checkNotNull throws before any state changes if no view is given. Passing null to
	 * setMediaController removes the framework's own controls so only this overlay shows.
	 * isAttached unlocks setPlayableUrl.
	 */
	@Override
	public void attachToComponents(VideoView videoView, PlaybackListener listener) {
		Log.d(TAG, "attachToComponents");
		wVideoView = new WeakReference<>(Preconditions.checkNotNull(videoView));
		wListener = new WeakReference<>(listener);
		currentPosition = 0;
		videoView.setMediaController(null);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.requestFocus();
		isAttached = true;
	}

	private void clearClosedCaptioning() {
		closedCaptionView.setText("");
	}

	/**
	 * Does nothing until onPrepared has stored a player. Otherwise it resets the icon, deselects
	 * the track, blanks the caption text and stops further timed-text callbacks.
	 */
	private void disableClosedCaptioning(int timedTextTrack) {
		MediaPlayer player = wPlayer.get();
		if (player != null) {
			closedCaptionButton.setImageResource(R.drawable.vertical_separator);
			player.deselectTrack(timedTextTrack);
			clearClosedCaptioning();
			player.setOnTimedTextListener(null);
		}
	}

	private void doPauseResume() {
		VideoView videoView = wVideoView.get();
		if (videoView != null) {
			if (videoView.isPlaying()) {
				pausePlayback();
			} else {
				startPlayback();
			}
		}
	}

	/**
	 * The selection index 0, 1 or 2 maps to the cc1, cc2 or cc3 icon, and any other value maps to
	 * the separator. The icon changes even without a player, but the track is selected and
	 * listened to only when one is stored. Each timed-text event replaces the caption text, or
	 * clears it when the event is null or empty.
	 */
	private void enableClosedCaptioning(int timedTextTrack, int selectedTimedTextTrackIndex) {
		MediaPlayer player = wPlayer.get();
		int imageRes;
		switch (selectedTimedTextTrackIndex) {
			case 0:
				imageRes = R.drawable.cc1;
				break;
			case 1:
				imageRes = R.drawable.cc2;
				break;
			case 2:
				imageRes = R.drawable.cc3;
				break;
			default:
				imageRes = R.drawable.vertical_separator;
				break;
		}
		closedCaptionButton.setImageDrawable(getResources().getDrawable(imageRes));
		if (player != null) {
			player.selectTrack(timedTextTrack);
			player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) {
					if (text != null && !Strings.isNullOrEmpty(text.getText())) {
						setClosedCaptioning(text.getText());
					} else {
						clearClosedCaptioning();
					}
				}
			});
		}
	}

	@Override
	public String getCurrentPlaybackUrl() {
		return mUrl;
	}

	/**
	 * Both bars slide out, and the caption text moves down into the space they free.
	 */
	private void hide() {
		hideBar(bottomBarLayout, mSlideOutBotAni);
		hideBar(topBarLayout, mSlideOutTopAni);
		moveCaptionTextDown();
	}

	/**
	 * Only a VISIBLE bar is animated out, so calling hide while the bars are already gone changes
	 * nothing.
	 */
	private void hideBar(ViewGroup bar, Animation animation) {
		if (bar != null && bar.getVisibility() == View.VISIBLE) {
			animateBar(bar, animation, View.GONE);
		}
	}

	/**
	 * Fades the button over 500 ms and sets it GONE only after the fade finishes, so the fade
	 * stays visible.
	 */
	private void hideClosedCaptionButton() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500l);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				closedCaptionButton.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		closedCaptionButton.startAnimation(animation);
	}

	/**
	 * Runs once from the constructor. Handler and runnable are created before the listeners that
	 * post to them, then the layout is inflated into this view and its children looked up.
	 */
	private void init() {
		Log.d(TAG, "Initializing media controller");
		Context context = getContext();
		mHandler = new VideoControllerHandler(this);
		mUpdateRunnable = new UpdateRunnable(this);

		// create layout view from xml
		LayoutInflater.from(context).inflate(R.layout.tester_app_selection, this, true);

		// pull dynamic layouts
		bottomBarLayout = (ViewGroup) findViewById(R.id.removeAttachmentButton);
		topBarLayout = (ViewGroup) findViewById(R.id.noAttachmentText);
		closedCaptionView = (TextView) findViewById(R.id.attachmentDescriptionText);

		// video information retrieved from dynamic layouts
		videoTitle = (TextView) findViewById(R.id.attachmentLayout);
		actionButton = (ImageView) findViewById(R.id.progressBar);
		currentTimeText = (TextView) findViewById(R.id.severe_weather_button);
		totalTimeText = (TextView) findViewById(R.id.radio_loading);
		seekBar = (SeekBar) findViewById(R.id.radio_control);
		closedCaptionButton = (ImageView) findViewById(R.id.attachmentPreview);
		shareButton = (ImageView) findViewById(R.id.saveButton);
		closeButton = (ImageView) findViewById(R.id.closeButton);

		// init animations
		mSlideInBotAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mSlideInBotAni.setDuration(250);

		mSlideOutBotAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		mSlideOutBotAni.setDuration(250);

		mSlideInTopAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mSlideInTopAni.setDuration(250);

		mSlideOutTopAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		mSlideOutTopAni.setDuration(250);

		// closed caption styling
		CcTextViewFormatter ccFormatter = CcTextViewFormatter.getFormatter();
		// The formatter styles the caption view, and its boolean result decides whether captions
		// are forced on when the button appears.
		mForceEnableCaptions = ccFormatter.formatTextView(closedCaptionView);

		// Progress runs from 0 to 1000 as thousandths of the duration. For example, progress 250
		// on a 120000 ms video seeks to 30000 ms.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
				// Only user drags seek. The setProgress calls from UpdateRunnable pass fromUser
				// false, so they never feed back into seekTo. A computed position of 0, or one at
				// or past the duration, is not sought.
				if (fromUser) {
					VideoView videoView = wVideoView.get();
					if (videoView != null) {
						int fullDuration = videoView.getDuration();
						int pos = (int) ((progress / 1000f) * fullDuration);
						if (pos < fullDuration && pos > 0) {
							videoView.seekTo(pos);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "Action pressed");
				VideoView videoView = wVideoView.get();
				if (videoView != null) {
					doPauseResume();
				}
			}
		});

		// Tapping the overlay drops any pending fade, shows the bars at once and schedules a new
		// fade three seconds later, so each tap restarts the countdown.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendEmptyMessage(SHOW);
				mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaybackListener listener = wListener.get();
				if (listener != null) {
					listener.onVideoCloseRequested();
				}
			}
		});
	}

	@Override
	public boolean isPlaying() {
		VideoView view = wVideoView.get();
		return view != null && view.isPlaying();
	}

	/**
	 * The caption moves down by the difference between its bottom margin with bars and its margin
	 * without them. moveCaptionTextUp returns it to translation 0.
	 */
	private void moveCaptionTextDown() {
		float distance = getResources().getDimension(R.dimen.cc_text_margin_bottom_w_bar)
						 - getResources().getDimension(R.dimen.cc_text_margin_bottom_wo_bar);

		closedCaptionView.animate().translationY(distance).setDuration(250l);
	}

	private void moveCaptionTextUp() {
		closedCaptionView.animate().translationY(0f).setDuration(250l);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		PlaybackListener listener = wListener.get();
		if (listener != null) {
			listener.onPlaybackFinished();
		}
	}

	/**
	 * Returning true reports the error as handled, so the VideoView does not show its default
	 * error dialog.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.d(TAG, "Error arg1=" + what + " arg2=" + extra);
		PlaybackListener listener = wListener.get();
		if (listener != null) {
			listener.onPlaybackError();
		}
		return true;
	}

	/**
	 * Returning false leaves every info event unhandled. The listener is registered only so the
	 * player has one.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Seeking to the restored position comes before the updater starts, so the first tick shows
	 * the restored time. The restored position is cleared so a later prepare starts fresh. Track
	 * info is read here because the player is prepared at this point, and it decides whether the
	 * caption button appears.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.setOnInfoListener(this);
		Log.d(TAG, "onPreparedCalled");
		wPlayer = new WeakReference<>(mediaPlayer);
		VideoView videoView = wVideoView.get();
		if (videoView != null) {
			if (mRestoredPosition > 0) {
				videoView.seekTo(mRestoredPosition);
				mRestoredPosition = 0;
			}
			startDurationRunnable();
			trackInfoData = new TrackInfoData(mediaPlayer.getTrackInfo());
			if (trackInfoData.isClosedCaptioningAvailable()) {
				showClosedCaptionButton();
			} else {
				hideClosedCaptionButton();
			}
			PlaybackListener listener = wListener.get();
			if (listener != null) {
				listener.onPlaybackReady(mUrl);
			}
		}
	}

	/**
	 * Only this class's SavedState carries position, URL and title, and any other state goes
	 * straight to the superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			currentPosition = ss.getLastPosition();
			String url = ss.getUrl();
			String title = ss.getTitle();
			VideoView videoView = wVideoView.get();
			// The URL and title are reapplied only when a view is attached, and the position is
			// sought when that video is prepared. Otherwise only the position is restored.
			if (videoView != null) {
				setPlayableUrl(url, title);
				mRestoredPosition = currentPosition;
				updatePausePlay();
			}
			Log.d(TAG, "onRestoreInstanceState pos:" + currentPosition + " url:" + mUrl);
		}
	}

	/**
	 * Saving pauses playback and stores the position one second earlier, so playback resumes with
	 * a moment of overlap. For example, 45300 is stored as 44300, and 600 is stored as 0. Without
	 * a view, the state holds position 0, not playing, and no URL or title.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		Log.d(TAG, "onSaveInstanceState pos:" + currentPosition);
		VideoView videoView = wVideoView.get();
		if (videoView != null) {
			boolean wasPlaying = videoView.isPlaying();
			if (wasPlaying) {
				videoView.pause();
			}
			ss.setLastPosition(Math.max(0, currentPosition - 1000));
			ss.setWasPlaying(wasPlaying);
			ss.setUrl(mUrl);
			ss.setTitle(mTitle);
		} else {
			ss.setLastPosition(0);
			ss.setWasPlaying(false);
		}
		return ss;
	}

	/**
	 * Cancelling the pending fade keeps the bars on screen while paused, and the updater stops
	 * ticking. The play/pause icon is refreshed even without a view.
	 */
	@Override
	public void pausePlayback() {
		Log.d(TAG, "pause called");
		VideoView videoView = wVideoView.get();
		if (videoView != null) {
			mHandler.removeMessages(FADE_OUT);
			videoView.pause();
			stopDurationRunnable();
		}
		updatePausePlay();
	}

	private void setClosedCaptioning(CharSequence text) {
		closedCaptionView.setText(text);
	}

	/**
	 * Throws if called before attachToComponents. A URL equal to the current one, compared with
	 * Objects.equal so two nulls match, is ignored, and the title is then left unchanged too.
	 */
	@Override
	public void setPlayableUrl(String url, String title) {
		if (!isAttached) {
			throw new RuntimeException("Must attach player controller before loading url");
		}
		Log.d(TAG, "setPlayableUrl: " + url);
		if (!Objects.equal(url, mUrl)) {
			mUrl = url;
			VideoView videoView = wVideoView.get();
			if (videoView != null) {
				videoView.setVideoURI(Uri.parse(url));
			}
			setTitle(title);
		}
	}

	/**
	 * A null or empty title becomes "Video". mTitle keeps the shown value for sharing and saved
	 * state.
	 */
	private void setTitle(String title) {
		if (Strings.isNullOrEmpty(title)) {
			title = "Video";
		}
		mTitle = title;
		videoTitle.setText(title);
	}

	/**
	 * Does nothing until a URL is loaded. Otherwise it sends a plain-text send intent whose body
	 * is formatted from a string resource with the app name and URL, and shows it through a
	 * chooser.
	 */
	private void share() {
		if (!Strings.isNullOrEmpty(mUrl)) {
			Context context = getContext();
			String bodyText = context.getString(R.string.settings_loaded, MobileLocalNews.getAppName(), mUrl);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, bodyText);
			intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
			intent.putExtra(Intent.EXTRA_TITLE, mTitle);
			Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.select_id_dialog_title));
			context.startActivity(chooser);
		}
	}

	/**
	 * Reverses hide and also refreshes the play/pause icon, since playback may have changed while
	 * the bars were hidden.
	 */
	private void show() {
		showBar(bottomBarLayout, mSlideInBotAni);
		showBar(topBarLayout, mSlideInTopAni);
		updatePausePlay();
		moveCaptionTextUp();
	}

	/**
	 * Only a GONE bar slides in, so showing bars that are already visible does not restart their
	 * animation.
	 */
	private void showBar(ViewGroup bar, Animation animation) {
		if (bar != null && bar.getVisibility() == View.GONE) {
			animateBar(bar, animation, View.VISIBLE);
		}
	}

	/**
	 * The button is made visible as the fade-in starts, so the fade is seen. A new click listener,
	 * with fresh selection state, is installed each time this runs, that is on each prepare.
	 */
	private void showClosedCaptionButton() {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500l);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				closedCaptionButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		closedCaptionButton.startAnimation(animation);

		closedCaptionButton.setOnClickListener(new OnClickListener() {
			// The selection index for this listener: -1 means captions are off, and 0 to 2 is a
			// position in the timed-text track list.
			int mSelectedTrackIndex = -1;
			TrackInfoData.PositionedTrackInfo mSelectedTrack = null;

			@Override
			public void onClick(View v) {
				if (trackInfoData.isClosedCaptioningAvailable()) {
					MediaPlayer player = wPlayer.get();
					if (player != null) {
						// The current track is deselected first, so at most one caption track is
						// selected at a time.
						if (mSelectedTrack != null) {
							disableClosedCaptioning(mSelectedTrack.getPositionInMedia());
						}
						List<TrackInfoData.PositionedTrackInfo> infos =
								trackInfoData.getPositionedTrackInfosForType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
						// determine which track to play
						mSelectedTrackIndex++;
						if (mSelectedTrackIndex < infos.size() && mSelectedTrackIndex < 3) {
							mSelectedTrack = infos.get(mSelectedTrackIndex);
							if (MobileLocalNews.isInTestMode()) {
								Toast.makeText(getContext(), "Track:" + mSelectedTrack.getPositionInMedia(),
										Toast.LENGTH_SHORT
								).show();
							}
						} else {
							mSelectedTrack = null;
							mSelectedTrackIndex = -1;
							if (MobileLocalNews.isInTestMode()) {
								Toast.makeText(getContext(), "Disabled", Toast.LENGTH_SHORT).show();
							}
						}
						// Captions are turned on only when a track was chosen. When the cycle
						// wrapped to off, the deselect above already cleared them.
						if (mSelectedTrackIndex >= 0) {
							enableClosedCaptioning(mSelectedTrack.getPositionInMedia(), mSelectedTrackIndex);
						}
					}
				}
			}
		});
		// Forcing captions on acts as a first click, which selects the first timed-text track if
		// one exists.
		if (mForceEnableCaptions) {
			closedCaptionButton.callOnClick();
		}
	}

	private void startDurationRunnable() {
		mHandler.post(mUpdateRunnable);
	}

	/**
	 * Schedules the bars to fade three seconds after playback starts, then restarts the progress
	 * updater.
	 */
	@Override
	public void startPlayback() {
		Log.d(TAG, "start called");
		VideoView videoView = wVideoView.get();
		if (videoView != null) {
			mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
			videoView.start();
			startDurationRunnable();
		}
		updatePausePlay();

	}

	private void stopDurationRunnable() {
		mHandler.removeCallbacks(mUpdateRunnable);
	}

	/**
	 * Turns milliseconds into text, with hours shown only when nonzero. For example, 3725000 ms is
	 * 3725 s, shown as "1:02:05", and 65000 ms is shown as "01:05". toString copies the text
	 * before the buffer is reused.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
						 : mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	private void updatePausePlay() {
		if (actionButton != null) {
			VideoView videoView = wVideoView.get();
			if (videoView != null) {
				if (videoView.isPlaying()) {
					actionButton.setImageResource(R.drawable.vid_bg_gradient_top);
				} else {
					actionButton.setImageResource(R.drawable.vid_bottom_bar);
				}
			}
		}
	}

	/**
	 * Static and holding the controller weakly, so queued messages do not keep a discarded
	 * controller alive. Each message first removes pending duplicates of its own code.
	 */
	private static class VideoControllerHandler extends Handler {

		WeakReference<JellyBeanMediaController> wController = null;

		public VideoControllerHandler(JellyBeanMediaController controller) {
			wController = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FADE_OUT) {
				removeMessages(FADE_OUT);
				JellyBeanMediaController controller = wController.get();
				if (controller != null) {
					controller.hide();
				}
			} else if (msg.what == SHOW) {
				removeMessages(SHOW);
				JellyBeanMediaController controller = wController.get();
				if (controller != null) {
					controller.show();
				}
			}
		}
	}

	/**
	 * Fills the time labels and seek bar and records currentPosition. It re-posts itself every
	 * second only while playing, so a paused video gets a single update.
	 */
	private static class UpdateRunnable implements Runnable {

		WeakReference<JellyBeanMediaController> wController = null;

		public UpdateRunnable(JellyBeanMediaController controller) {
			wController = new WeakReference<>(controller);
		}

		@Override
		public void run() {
			JellyBeanMediaController controller = wController.get();
			if (controller != null) {
				VideoView view = controller.wVideoView.get();
				if (view != null) {
					int curPos = view.getCurrentPosition();
					int duration = view.getDuration();
					String curPosDsp = controller.stringForTime(curPos);
					// The remaining time is shown with a minus sign. For example, a 120000 ms
					// video at 30000 ms shows "-01:30".
					String remainingPosDsp = "-" + controller.stringForTime(duration - curPos);
					// Uses the same 0 to 1000 scale as the seek bar. For example, 30000 of 120000
					// ms gives 250.
					int seekPos = (int) (((float) curPos / (float) duration) * 1000);
					controller.currentTimeText.setText(curPosDsp);
					controller.totalTimeText.setText(remainingPosDsp);
					controller.seekBar.setProgress(seekPos);
					controller.currentPosition = curPos;

					if (view.isPlaying()) {
						controller.mHandler.postDelayed(this, 1000);
					}
				}
			}
		}
	}

	/**
	 * The parcel constructor must read fields in the same order writeToParcel writes them:
	 * position, the playing flag as a byte, URL and title.
	 */
	private static class SavedState extends BaseSavedState {

		/**
		 * Parcelable requires this CREATOR to rebuild SavedState objects and arrays from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		private int mLastPosition = 0;
		private boolean mWasPlaying = false;
		private String mUrl;
		private String mTitle;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			mLastPosition = in.readInt();
			mWasPlaying = in.readByte() == 1;
			mUrl = in.readString();
			mTitle = in.readString();
		}

		public int getLastPosition() {
			return mLastPosition;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setLastPosition(int lastPosition) {
			mLastPosition = lastPosition;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public void setWasPlaying(boolean wasPlaying) {
			mWasPlaying = wasPlaying;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mLastPosition);
			out.writeByte((byte) (mWasPlaying ? 1 : 0));
			out.writeString(mUrl);
			out.writeString(mTitle);
		}
	}
}
