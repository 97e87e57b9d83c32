package com.obdaro.android.mln.video;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.VideoControlView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.List;

public class MediaViewerActivity extends ArticleViewBaseActivity implements VideoPlayer.PlayerCallback, VideoPlayerWithAdPlayback.OnContentCompleteListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener
{
	public static final String METRIC_TITLE_PREFIX = "PLAYED:";
	public static final String EXTRA_DIRECT_URL = MediaViewerActivity.class.getName() + ":EXTRA_DIRECT_URL";
	public static final String EXTRA_ARTICLE_ID = MediaViewerActivity.class.getName() + ":EXTRA_ARTICLE_ID";
	public static final String EXTRA_ITEM_POSITION = MediaViewerActivity.class.getName() + ":EXTRA_ITEM_POSITION";
	public static final String EXTRA_ITEM_CLASS = MediaViewerActivity.class.getName() + ":EXTRA_ITEM_CLASS";
	private static final String SS_AUTO_PLAY = MediaViewerActivity.class.getName() + ":SS_AUTO_PLAY";
	private static final String SS_DID_PREROLL = MediaViewerActivity.class.getName() + ":SS_DID_PREROLL";
	private BaseVideoPlayer mBaseVideoPlayer = null;
	private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback = null;
	private boolean autoPlay;
	private String articleId;
	private Article mArticle;
	private VideoControlView mControl;
	private String mShareUrl;

	private String mPath;
	private boolean mMetricRecorded = false;

	private AdsLoader mAdsLoader;
	private AdsManager mAdsManager;
	private String mDefaultAdTagUrl;
	private boolean mIsAdPlaying;
	private ImaSdkFactory mSdkFactory;
	private AdDisplayContainer mAdDisplayContainer;

	private boolean mAdsFinished;
	private boolean mVideoContentFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_layout);

		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.adUiContainer);
		mControl = new VideoControlView(this);
		// The control and the player fill the whole layout.
		videoLayout.addView(mControl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mBaseVideoPlayer = VideoPlayerFactory.createPlayer(this, videoLayout, mControl);
		mVideoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(this, mBaseVideoPlayer, adContainer);
		// Progress is read from the base player on each call, so the control always shows the
		// current position and duration.
		Supplier<ProgressInfo> supplier = new Supplier<ProgressInfo>() {
			@Override
            public ProgressInfo get()
			{
				int duration = mBaseVideoPlayer.getDuration();
				int pos = mBaseVideoPlayer.getCurrentPosition();
				return ProgressInfo.builder().
                        withDurationMs(duration).
                        withPositionMs(pos).
                        build();
			}
		};
		mControl.setProgressSource(supplier);
		// The player is added after the control, so it sits above it in the z-order of
		// videoLayout.
		videoLayout.addView(mBaseVideoPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBaseVideoPlayer.addPlayerCallback(this);

		// Set up content.Completed listener.
        mVideoPlayerWithAdPlayback.setOnContentCompleteListener(this);

        // Get our default ad tag URL from the MLN Settings SharedPreferences
		mDefaultAdTagUrl = MobileLocalNews.getSharedPreferences(this).getString("100140", "");
		mIsAdPlaying = false;

		// Create an AdsLoader from the SDK factory.
		mSdkFactory = ImaSdkFactory.getInstance();
		mAdsLoader = mSdkFactory.createAdsLoader(this);

		// Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);

		// Restoring from saved state: both flags default to true when missing, so a recreated
		// screen neither auto-starts nor replays the preroll unless the bundle says otherwise.
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
			mAdsFinished = savedInstanceState.getBoolean(SS_DID_PREROLL, true);
		} else {
			autoPlay = true;
			mAdsFinished = false;
		}

        Intent sourceIntent = getIntent();
        // finish() does not return, so the rest of onCreate still runs with articleId and mPath
        // both null.
        if (sourceIntent == null) {
            finish();
        }
        else {
            if (sourceIntent.hasExtra(EXTRA_ARTICLE_ID)) {
                articleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);
            }
            else if (sourceIntent.hasExtra(EXTRA_DIRECT_URL)) {
                mPath = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
                articleId = null;
            }
            else {
                // Neither extra was supplied: the error view is shown and subcategoryReady later
                // finds nothing to play.
                showErrorView();
            }
        }

		mControl.addCallback(new VideoControlView.VideoControlCallback() {

			@Override
            public void onActionPressed(String action)
			{
                // The button label doubles as state: "Play" means paused, so pressing it starts
                // playback and flips the button to "Pause".
                if ("Play".equals(action))
                {
                    mBaseVideoPlayer.play();
                    mControl.updateActionButton(R.drawable.pause, "Pause");
                } else
                {
                    mBaseVideoPlayer.pause();
                    mControl.updateActionButton(R.drawable.play, "Play");
                }
            }

			@Override
            public void onSharePressed()
			{
				onShareRequested();
			}

			@Override
            public void onClosePressed()
			{
				onVideoCloseRequested();
			}

			@Override
            public void onSeekTo(int pos)
			{
				mBaseVideoPlayer.seekTo(pos);
			}

			@Override
            public void onClosedCaptionPressed() {
				mBaseVideoPlayer.onClosedCaptionPressed();
			}
		});
	}

	@Override
    public void onPlay() {
		setProgressBarVisibility(true);
		// The played metric is recorded once per activity instance, not on every resume from
		// pause.
		if (!mMetricRecorded)
		{
			MLNSession session = getSession();
			// With a direct URL mArticle stays null; for an article launch mPath is the entry's url.
			MLNEvent event = session.getEventFactory().createMediaPlayedEvent(getCategory(), getSubcategory(), mArticle, METRIC_TITLE_PREFIX + mPath);
			session.recordEvent(event);
			mMetricRecorded = true;
		}
	}

	@Override
    public void onVideoPause()
	{
		// do nothing
	}

	@Override
    public void onError()
	{
		showErrorView();
	}

	@Override
    public void onCompleted()
	{
		// Dismiss the activity if the ads have finished and we are marked as too.
		if (checkIfFinished())
		{
			finish();
		}
	}

	@Override
    public void onReady(String url)
	{
		if (autoPlay) {
			autoPlay();
		}
	}

	@Override
    public void onResume()
	{
		super.onResume();

        // The playback wrapper is created in onCreate; the null check only matters if onCreate
        // returned early.
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.restorePosition();
        }
        if (!isExpiring())
		{
			getSession().recordScreenChange("Media Screen");
			setProgressBarVisibility(true);
		}
	}

	@Override
    protected void onPause()
	{
		super.onPause();

        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.savePosition();
            // Remembers whether playback was running so onSaveInstanceState stores it and a
            // recreated activity resumes only if the user had been playing.
            autoPlay = mBaseVideoPlayer.isPlaying();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Ads still running when the screen closes are released with it.
		destroyAdsManager();
	}

	/** The manager is nulled once destroyed, so it is not destroyed twice. */
	private void destroyAdsManager()
	{
		if (mAdsManager != null) {
			mAdsManager.destroy();
			mAdsManager = null;
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(SS_AUTO_PLAY, autoPlay);
		outState.putBoolean(SS_DID_PREROLL, mAdsFinished);
	}

	@Override
    public void onSubcategoryContentUpdated()
	{
		subcategoryReady();
	}

	@Override
    public void onSubcategoryContentUnchanged()
	{
		subcategoryReady();
	}

	private void subcategoryReady()
	{
		// An article id takes priority; a direct path is used only when no id was given.
		if (!Strings.isNullOrEmpty(articleId)) {
			List<Article> articles = getContent().getArticles();
			for (Article article : articles)
			{
				// Articles are matched by GUID; if none matches mArticle stays null and nothing is
				// played or shared.
				if (articleId.equals(article.getGuid())) {
					mArticle = article;
					break;
				}
			}

            if (mArticle != null) {
                mShareUrl = mArticle.getShareLink();
                // The share button is enabled only when the article supplies a non-empty share
                // link.
                mControl.updateShareButton(!Strings.isNullOrEmpty(mShareUrl));
                Article.MediaEntry entry = VideoFilter.getMostCompatibleVideoEntry(mArticle);
                setPlayableEntry(entry);
            }
		} else if (!Strings.isNullOrEmpty(mPath)) {
            mBaseVideoPlayer.setVideoPath(mPath);
            // For a direct URL the video path itself is what gets shared.
            mShareUrl = mPath;
        }

		if (autoPlay) {
			autoPlay();
		}
	}

	private void autoPlay()
	{
		// Ads are requested only when no preroll has finished and an ad tag is configured; an
		// empty tag skips straight to content by marking ads finished.
		if (!mAdsFinished && !Strings.isNullOrEmpty(mDefaultAdTagUrl)) {
			requestAds(); // Only request ads if our autoplay was true and ads have
            // not already been played back.
      }
      else {
          mAdsFinished = true;
          mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
      }
      mControl.updateActionButton(R.drawable.pause, "Pause");
			// Cleared after one use so later onReady or subcategory callbacks do not start
			// playback or request ads a second time.
			autoPlay = false;
	}

	@Override
    public void onShareRequested()
	{
		String bodyText = getString(R.string.share_video_body, MobileLocalNews.getAppName(), mShareUrl);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, bodyText);
		Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
		startActivity(chooser);
	}

	@Override
    public void onVideoCloseRequested()
	{
		finish();
	}

	private void setPlayableEntry(Article.MediaEntry entry)
	{
        // A null entry means no compatible video was found; nothing is shown, the error view
        // included.
        if (entry != null) {
            String url = entry.getUrl();
            if (Strings.isNullOrEmpty(url))
            {
                showErrorView();
            } else {
                String title;
                // The entry title is preferred; the article title is used when the entry has none.
                if (Strings.isNullOrEmpty(entry.getTitle()))
                {
                    title = mArticle.getTitle();
                } else {
                    title = entry.getTitle();
                }
                mControl.updateTitle(title);
                mPath = url;
                mVideoPlayerWithAdPlayback.setContentVideoPath(url);
            }
        }
	}

	private void showErrorView()
	{
		mVideoPlayerWithAdPlayback.setVisibility(View.GONE);
		mBaseVideoPlayer.setVisibility(View.GONE);
		// findViewById returns the stub only until it is inflated, so a second call finds null and
		// is skipped.
		ViewStub errorLayout = (ViewStub) findViewById(R.id.errorLayoutStub);
		if (errorLayout != null)
		{
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	private void requestAds() {
		requestAds(mDefaultAdTagUrl);
	}

	/**
	 * Creates an AdsRequest object with the specified ad tag URL and uses it to request ads.
	 */
	private void requestAds(String adTagUrl) {
		// Create the container for the ad's UI.
		mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();

		// Set player to be our VideoAdPlayer implementation.
        mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());

		// Specify the ad container.
        mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());

		// Create the ads request.
		AdsRequest request = mSdkFactory.createAdsRequest();
		request.setAdTagUrl(adTagUrl);
		request.setAdDisplayContainer(mAdDisplayContainer);
		request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());

		// Request the ad.  After this, the ads loader will call onAdsManagerLoaded, below.
        mAdsLoader.requestAds(request);
	}

	/**
	 * This method is called when the ads are loaded.
	 */
	@Override
	public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
		mAdsManager = adsManagerLoadedEvent.getAdsManager();

		// Add the AdsManager's error listener and ad event listener.
		mAdsManager.addAdErrorListener(this);
		mAdsManager.addAdEventListener(this);
		// Listeners are attached before init so no early ad events or errors are missed.
		mAdsManager.init();
	}

	/**
	 * This method is called when an event occurs in the SDK to which you may need to respond.
	 */
	@Override
	public void onAdEvent(AdEvent adEvent) {
		Log.i("ImaExample", "Event: " + adEvent.getType());
		switch (adEvent.getType()) {
			// Ads start as soon as they load; there is no separate user step.
			case LOADED:
				// This is the first event sent when an ad finishes loading and is ready to start playback.
				mAdsManager.start();
				break;
			case CONTENT_PAUSE_REQUESTED:
				// This event indicates the ad has started and the player should pause playback.
				// We will pause our own content playback.
				// We'll want to hide our controls
				mControl.setVisibility(View.GONE);
				// Now pause our content.
                mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
				// Controls stay hidden while the ad plays so content cannot be driven underneath
				// it.
				mIsAdPlaying = true;
				break;
			case CONTENT_RESUME_REQUESTED:
				// This event indicates the ad has finished and the player should resume playback.
				// We will resume our own content playback.
				// Make our controls visible again
				mControl.setVisibility(View.VISIBLE);
				mControl.enablePlaybackControls();
				// Now resume our content.
                mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
				mIsAdPlaying = false;
				break;
			case PAUSED:
				// Tracks pause and resume of the ad itself, independent of content playback.
				mIsAdPlaying = false;
				break;
			case RESUMED:
				mIsAdPlaying = true;
				break;
			case ALL_ADS_COMPLETED:
				// ALL_ADS_COMPLETED may arrive after the manager was already released.
				destroyAdsManager();
				mAdsFinished = true;
				// Dismiss the activity if the video control has finished and we are marked as too.
				if (checkIfFinished())
				{
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onContentComplete() {
		// Tells the ads loader that content ended so postroll ads can be scheduled; the content
		// flag is set but finish is left to onCompleted or ALL_ADS_COMPLETED.
		mAdsLoader.contentComplete();
		mVideoContentFinished = true;

	}

	/**
	 * We have to handle ad errors here so that our content video continues playback if ads
	 * cannot be loaded or an error is encountered during video playback.
	 */
	@Override
	public void onAdError(AdErrorEvent adErrorEvent) {
		Log.e("ImaExample", "Ad Error: " + adErrorEvent.getError().getMessage());
		mIsAdPlaying = false;
		// An ad error counts as the ads being finished, so content resumes and checkIfFinished can
		// still close the activity after content ends.
		mAdsFinished = true;
		mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
	}

	public boolean checkIfFinished()
	{
		// The activity closes only when both the ad side (ALL_ADS_COMPLETED or an ad error) and
		// the content side (onContentComplete) have ended, whichever arrives last.
		return mAdsFinished && mVideoContentFinished;
	}
}
