/*
 * Robolectric tests for MediaViewerActivity, which plays either an article's video looked up
 * through navigation or a direct URL, and for VideoFilter's choice of video entry. launch creates
 * the activity, attaches a recorder that copies each event's action into events, and only then
 * runs the activity to visible; startPlaying also waits for the shadow VideoView to report START.
 * find walks the decor view to locate views, and buttons are matched by their label. player builds
 * a MediaPlayer with chosen track types that logs each selectTrack and deselectTrack call into
 * trackCalls.
 */
package com.obdaro.android.mln.video;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.ArticleData;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.RecordableEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerActivityTest {

    /**
     * Same host and port as the sample.mp4 that the article test resolves to.
     */
    private static final String DIRECT_URL = "http://localhost:8642/video/direct.mp4";
    /**
     * JUnit creates a new test instance for each test, so events and trackCalls start empty every
     * time.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> trackCalls = new ArrayList<>();

    @Before
    public void loadNavigation() {
        TestSupport.loadSettingsAndNavigation();
    }

    @Test
    public void anArticleVideoIsChosenTitledAndPlayedOnceTheAdErrorResumesContent() {
        // Article "101-1" is looked up in subcategory 101 through the target URI that intent adds.
        // It plays sample.mp4 under the article's title and records exactly one "Media Played"
        // event.
        MediaViewerActivity activity = startPlaying(intent(MediaViewerActivity.EXTRA_ARTICLE_ID, "101-1"));

        assertEquals("http://localhost:8642/video/sample.mp4", video(activity).getVideoURIString());
        assertEquals("Local video report", text(activity, R.id.attachmentLayout));
        assertEquals(asList("Media Played"), events);
    }

    @Test
    public void aDirectUrlPlaysAtOnceWhenNoAdTagIsSet() {
        // With the setting stored under "100140" emptied, the direct URL plays and the title falls
        // back to "Video".
        MobileLocalNews.getSharedPreferences(app()).edit().putString("100140", "").commit();
        MediaViewerActivity activity = startPlaying(intent(MediaViewerActivity.EXTRA_DIRECT_URL, DIRECT_URL));

        assertEquals(DIRECT_URL, video(activity).getVideoURIString());
        assertEquals("Video", text(activity, R.id.attachmentLayout));
    }

    @Test
    public void withNeitherExtraTheErrorViewIsShown() {
        MediaViewerActivity activity = launch(intent(null, null)).get();

        // The stub id no longer resolves because an inflated ViewStub removes itself from the
        // layout. Meanwhile the video's container is GONE and the video_error text is shown.
        assertNull(activity.findViewById(R.id.errorLayoutStub));
        assertEquals(View.GONE, ((View) videoView(activity).getParent()).getVisibility());
        String error = activity.getString(R.string.video_error);
        assertTrue(find(activity.getWindow().getDecorView(), TextView.class, t -> error.contentEquals(t.getText())).isShown());
    }

    @Test
    public void theControlsDriveThePlayer() {
        MediaViewerActivity activity = startPlaying(intent(MediaViewerActivity.EXTRA_DIRECT_URL, DIRECT_URL));

        // Pausing and playing again changes the shadow's state but records no second "Media
        // Played" event.
        button(activity, "Pause").performClick();
        assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
        button(activity, "Play").performClick();
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
        assertEquals(asList("Media Played"), events);

        // This bar, the one without an id, works in milliseconds. A user change to 42000 seeks
        // straight to 42000.
        SeekBar seekBar = find(activity.getWindow().getDecorView(), SeekBar.class, v -> v.getId() == View.NO_ID);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        assertEquals(42000, videoView(activity).getCurrentPosition());

        videoView(activity).seekTo(65000);
        video(activity).setDuration(120000);
        // One second of idle time lets the periodic update run, which sets the bar's max to the
        // duration (120000) and its progress to the position (65000).
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(120000, seekBar.getMax());
        assertEquals(65000, seekBar.getProgress());

        button(activity, "Share").performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, and its
        // text is share_video_body filled with the app name and the URL.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_video_body, MobileLocalNews.getAppName(), DIRECT_URL),
                send.getStringExtra(Intent.EXTRA_TEXT));

        button(activity, "Close").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePositionIsSavedOnPauseAndRestoredOnResumeAndRecreation() throws Exception {
        ActivityController<MediaViewerActivity> controller =
                launch(intent(MediaViewerActivity.EXTRA_DIRECT_URL, DIRECT_URL));
        VideoView video = videoView(controller.get());
        waitFor(video::isPlaying, 20000);
        video.seekTo(42000);

        // Pausing saves 42000, so the seek to 1000 made while paused is undone on resume.
        controller.pause();
        video.seekTo(1000);
        controller.resume();
        assertEquals(42000, video.getCurrentPosition());

        // recreated, e.g. on rotation: the video plays again from a second before where it was
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.recreate();
        MediaViewerActivity recreated = controller.get();
        waitFor(() -> video(recreated).getCurrentVideoState() == ShadowVideoView.START, 20000);
        // The restore seek is checked after the prepared listener is invoked by hand. 42000 minus
        // one second gives 41000.
        video(recreated).getOnPreparedListener().onPrepared(player());
        assertEquals(41000, videoView(recreated).getCurrentPosition());
    }

    @Test
    public void theMostCompatibleVideoEntryIsPicked() {
        ArticleData article = new ArticleData();
        // mp4 wins over webm in the same item and over 3gpp in another. webm is taken over x-flv,
        // and an item with only x-flv yields null.
        article.setMedia(asList(item("video/webm", "video/mp4"), item("video/3gpp")));
        assertEquals("video/mp4", VideoFilter.getMostCompatibleVideoEntry(article).getMimeType());

        article.setMedia(asList(item("video/webm"), item("video/x-flv")));
        assertEquals("video/webm", VideoFilter.getMostCompatibleVideoEntry(article).getMimeType());

        article.setMedia(asList(item("video/x-flv")));
        assertNull(VideoFilter.getMostCompatibleVideoEntry(article));
    }

    @Test
    public void theScreenFinishesOnlyWhenBothAdsAndContentAreDone() {
        // The activity is only created here, not started, so this early completion does not finish
        // it.
        ActivityController<MediaViewerActivity> controller = Robolectric.buildActivity(MediaViewerActivity.class,
                intent(MediaViewerActivity.EXTRA_ARTICLE_ID, "101-1")).create();
        MediaViewerActivity activity = controller.get();
        video(activity).getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());

        controller.start().postCreate(null).resume().visible();
        waitFor(() -> video(activity).getCurrentVideoState() == ShadowVideoView.START, 20000);
        assertFalse(activity.isFinishing());

        // Only a completion that arrives after playback has started finishes the activity.
        video(activity).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSeekBarMapsToTheDurationAndTheTimeLabelsShowElapsedAndRemaining() throws Exception {
        MediaViewerActivity activity = startPlaying(intent(MediaViewerActivity.EXTRA_DIRECT_URL, DIRECT_URL));
        ShadowVideoView video = video(activity);
        // With a duration of 3725000 ms and a position of 65000 ms, elapsed time shows 01:05 and
        // the remaining 3660000 ms shows -1:01:00. The bar spans 0 to 1000, so its progress is
        // 65000 × 1000 / 3725000 ≈ 17.4, shown as 17.
        video.setDuration(3725000);
        videoView(activity).seekTo(65000);
        video.getOnPreparedListener().onPrepared(player());
        shadowOf(activity.getMainLooper()).idle();

        assertEquals("01:05", text(activity, R.id.severe_weather_button));
        assertEquals("-1:01:00", text(activity, R.id.radio_loading));
        SeekBar seekBar = activity.findViewById(R.id.radio_control);
        assertEquals(17, seekBar.getProgress());

        video.setDuration(120000);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // With a 120000 ms duration, progress 250 maps to 250 / 1000 × 120000 = 30000 ms.
        listener.onProgressChanged(seekBar, 250, true);
        assertEquals(30000, videoView(activity).getCurrentPosition());
        // The user changes to 1000 and 0 and the non-user change to 500 all leave the position at
        // 30000.
        listener.onProgressChanged(seekBar, 1000, true);
        listener.onProgressChanged(seekBar, 0, true);
        listener.onProgressChanged(seekBar, 500, false);
        assertEquals(30000, videoView(activity).getCurrentPosition());
    }

    @Test
    public void theCaptionButtonCyclesThroughTheTimedTextTracksThenOff() throws Exception {
        MediaViewerActivity activity = startPlaying(intent(MediaViewerActivity.EXTRA_DIRECT_URL, DIRECT_URL));
        // Tracks 1 and 3 are timed text. Four CC clicks give select 1, then deselect 1 and select
        // 3, then deselect 3 (off), then select 1 again.
        video(activity).getOnPreparedListener().onPrepared(player(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));

        for (int i = 0; i < 4; i++) {
            button(activity, "CC").performClick();
        }
        assertEquals(asList("select 1", "deselect 1", "select 3", "deselect 3", "select 1"), trackCalls);
    }

    /**
     * The recorder is added after create but before start, so it catches events raised from start
     * onward. Each event is cast to RecordableEvent.
     */
    private ActivityController<MediaViewerActivity> launch(Intent intent) {
        ActivityController<MediaViewerActivity> controller =
                Robolectric.buildActivity(MediaViewerActivity.class, intent).create();
        controller.get().getSession().addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                events.add(((RecordableEvent) event).getEventAction());
            }
        });
        return controller.start().postCreate(null).resume().visible();
    }

    private MediaViewerActivity startPlaying(Intent intent) {
        MediaViewerActivity activity = launch(intent).get();
        // Waits up to 20 seconds for the shadow VideoView to reach START.
        waitFor(() -> video(activity).getCurrentVideoState() == ShadowVideoView.START, 20000);
        return activity;
    }

    /** An article is looked up in subcategory 101; a direct URL comes alone. */
    private static Intent intent(String extra, String value) {
        Intent intent = new Intent(app(), MediaViewerActivity.class);
        // Only an article id gets the target URI for category "1" and subcategory "101". A null
        // extra returns the intent with no extras at all.
        if (MediaViewerActivity.EXTRA_ARTICLE_ID.equals(extra)) {
            intent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create("1", "101"));
        }
        return extra == null ? intent : intent.putExtra(extra, value);
    }

    /** A prepared player whose media has tracks of the given types; it logs track selection. */
    private MediaPlayer player(int... trackTypes) throws Exception {
        // The TrackInfo constructor is reached through getDeclaredConstructor and setAccessible,
        // and each track gets an empty MediaFormat.
        Constructor<MediaPlayer.TrackInfo> track =
                MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        track.setAccessible(true);
        MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[trackTypes.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = track.newInstance(trackTypes[i], new MediaFormat());
        }
        return new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return tracks;
            }

            @Override
            public void selectTrack(int index) {
                trackCalls.add("select " + index);
            }

            @Override
            public void deselectTrack(int index) {
                trackCalls.add("deselect " + index);
            }
        };
    }

    /**
     * Every MIME type becomes a VIDEO entry within a single media item.
     */
    private static Article.MediaItem item(String... mimeTypes) {
        Article.MediaItem item = new Article.MediaItem();
        for (String mimeType : mimeTypes) {
            Article.MediaEntry entry = new Article.MediaEntry();
            entry.setMediaClass(Article.MediaItem.MediaType.VIDEO);
            entry.setType(mimeType);
            item.add(entry);
        }
        return item;
    }

    /**
     * Returns the first VideoView in depth-first order.
     */
    private static VideoView videoView(MediaViewerActivity activity) {
        return find(activity.getWindow().getDecorView(), VideoView.class, v -> true);
    }

    private static ShadowVideoView video(MediaViewerActivity activity) {
        return shadowOf(videoView(activity));
    }

    private static String text(MediaViewerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(MediaViewerActivity activity, String word) {
        return find(activity.getWindow().getDecorView(), Button.class, b -> word.contentEquals(b.getText()));
    }

    /**
     * A depth-first, pre-order search that tests a parent before its children and returns the
     * first match, or null when nothing matches. Callers dereference the result, so a missing view
     * fails the test with NullPointerException.
     */
    private static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
