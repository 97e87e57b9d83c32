/*
 * Drives ViewArticleStreamSetActivity under Robolectric with the stub server's articles for
 * subcategory "101". It covers where the pager opens, the HTML each page's WebView receives, which
 * session events are recorded and in what order, the share and text-size menu items, how URLs
 * caught by a page's WebViewClient are dispatched, back handling for full-screen video, and the
 * recycling of page views. launch() builds a fresh session whose recorder appends each event's
 * action to events. start() also waits until the target page has loaded its HTML, which most
 * assertions rely on.
 */
package com.obdaro.android.mln.articles.web;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.RecordableEvent;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest {

    /**
     * Event actions in the order the session recorded them, filled by the recorder that launch()
     * attaches.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Settings and navigation must be loaded before any activity or session is built.
     */
    @Before
    public void loadNavigation() {
        TestSupport.loadSettingsAndNavigation();
    }

    @Test
    public void opensAtTheTargetArticleDrawnFromTheTemplate() {
        ViewArticleStreamSetActivity activity = start("101-2");
        ShadowWebView page = shadowOf(webView(activity, "101-2"));

        // 101-2 sits at pager index 1, so 101-1 comes before it in the set.
        assertEquals(1, pager(activity).getCurrentItem());
        // Pages are drawn with loadDataWithBaseURL against the stub server root. The template gets
        // the article JSON, font size index 0 and the test flags injected as script.
        assertEquals("http://localhost:8642/", page.getLastLoadDataWithBaseURL().baseUrl);
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("loadArticle({\"guid\":\"101-2\""));
        assertTrue(html.contains("setFontSize(0);"));
        assertTrue(html.contains("var testMode = false;"));
        assertTrue(html.contains("var linkId = \"mln-test\";"));
        // Opening records exactly one set-opened event and one view event, and the session's view
        // counter agrees.
        assertEquals(asList("Article Set Opened", "Article Viewed"), events);
        assertEquals(1, activity.getSession().getArticlesViewed());
    }

    @Test
    public void anArticleNotInTheContentEndsTheScreen() {
        // 101-9 is not among the subcategory's articles, so the activity finishes itself; launch()
        // is used because start() would wait for a page that never loads.
        ViewArticleStreamSetActivity activity = launch("101-9").get();
        waitFor(activity::isFinishing, 20000);
    }

    @Test
    public void swipingRecordsSwipesAndEachPageIsViewedOnce() {
        ViewArticleStreamSetActivity activity = start("101-1");
        pager(activity).setCurrentItem(1);
        // Waits until the third article's page has its HTML before swiping on to it.
        waitFor(() -> loaded(activity, "101-3"), 20000);
        pager(activity).setCurrentItem(2);
        // 101-2 was viewed already and is not recorded again.
        pager(activity).setCurrentItem(1);

        // A page becomes visible, and records its view, before the pager reports the swipe.
        assertEquals(asList("Article Set Opened", "Article Viewed", "Article Viewed", "Article Swiped",
                "Article Viewed", "Article Swiped", "Article Swiped"), events);
    }

    @Test
    public void shareOpensAChooserWithTheArticleLink() {
        // Share starts a chooser that wraps an intent whose text is the article's page URL.
        ViewArticleStreamSetActivity activity = start("101-3");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // onCreateOptionsMenu must run first so that RoboMenu holds the items findMenuItem looks
        // up by title.
        activity.onOptionsItemSelected(menu.findMenuItem("Share"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:8642/articles/101-3.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTextSizeOverlayStoresTheSizeAndResizesEveryPage() {
        ViewArticleStreamSetActivity activity = start("101-1");
        // Also waits for the neighbouring page, because the resize has to reach every live page
        // and not just the current one.
        waitFor(() -> webView(activity, "101-2") != null, 20000);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findMenuItem("Adjust Text"));
        // The size buttons share one parent group; size1 starts checked, matching index 0.
        RadioGroup sizes = (RadioGroup) activity.findViewById(R.id.size1).getParent();
        assertEquals(R.id.size1, sizes.getCheckedRadioButtonId());
        // Checking the fourth button stores index 3 and sends setFontSize(3) as a javascript: URL
        // to each page's WebView.
        sizes.check(R.id.size4);

        assertEquals(3, MobileLocalNews.getSharedPreferences(activity).getInt("ARTICLE_FONT_SIZE_INDEX", 0));
        assertEquals("javascript:setFontSize(3);", shadowOf(webView(activity, "101-1")).getLastLoadedUrl());
        assertEquals("javascript:setFontSize(3);", shadowOf(webView(activity, "101-2")).getLastLoadedUrl());
        // Tapping the shield closes the overlay and hides both the shield and the size group.
        View shield = activity.findViewById(R.id.overlayShield);
        shield.performClick();
        assertEquals(View.GONE, shield.getVisibility());
        assertEquals(View.GONE, sizes.getVisibility());
    }

    @Test
    public void thePagesSignalsAreDispatched() {
        ViewArticleStreamSetActivity activity = start("101-1");
        WebView view = webView(activity, "101-1");

        // An appevent signal records its action as a session event; true means the WebView does
        // not load the URL itself.
        assertTrue(signal(view, "mln://appevent?category=Gallery&action=Photo%20Tapped&label=101-1"));
        assertEquals("Photo Tapped", events.get(events.size() - 1));

        // A navigate signal loads its decoded url in the same WebView.
        assertTrue(signal(view, "mln://navigate?url=http%3A%2F%2Flocalhost%3A8642%2Farticles%2F101-1.html"));
        assertEquals("http://localhost:8642/articles/101-1.html", shadowOf(view).getLastLoadedUrl());

        // A video open starts the media viewer for this article, passing a target URI whose
        // subcategory is 101.
        assertTrue(signal(view, "mln://open?type=video"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("101-1", video.getStringExtra(MediaViewerActivity.EXTRA_ARTICLE_ID));
        MlnUri uri = (MlnUri) video.getSerializableExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI);
        assertEquals("101", uri.getSubcategoryId().get());

        // A link open sends its decoded url to the in-app browser.
        assertTrue(signal(view, "mln://open?type=link&url=http%3A%2F%2Flocalhost%3A8642%2Fnews.html"));
        assertBrowserOpened(activity, "http://localhost:8642/news.html");

        // An https URL outside the app scheme is also intercepted and opened in the in-app browser
        // instead of in the page.
        assertTrue(signal(view, "https://www.facebook.com/login.php?next=x"));
        assertBrowserOpened(activity, "https://www.facebook.com/login.php?next=x");

        // With the ad option stored as "all", the ad-ready signal leads to a displayAd javascript
        // call that carries the served ad's content.
        MobileLocalNews.getSharedPreferences(activity).edit().putString("ad_option_id", "all").commit();
        assertTrue(signal(view, "mln://ad/ready"));
        waitFor(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith("javascript:displayAd("), 20000);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("Harbor Street Bakery"));
    }

    @Test
    public void backFirstLeavesAFullScreenVideo() {
        ViewArticleStreamSetActivity activity = start("101-1");
        WebViewArticlePageFragment page = page(activity, "101-1");
        boolean[] hidden = {false};
        View video = new View(activity);

        // Showing a custom view hides the action bar and attaches the video view. The first back
        // press calls the hide callback without finishing; only the second one finishes.
        page.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(video.isAttachedToWindow());

        activity.onBackPressed();
        assertTrue(hidden[0]);
        // The bar and the detached view are checked only after the main looper has run for a
        // second, which lets delayed work complete.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getActionBar().isShowing());
        assertFalse(video.isAttachedToWindow());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClosedScreensPagesLeaveTheRecycleBin() {
        ActivityController<ViewArticleStreamSetActivity> closed = launch("101-1");
        // Waits until the page has loaded, so it had a view that could be recycled.
        waitFor(() -> loaded(closed.get(), "101-1"), 20000);
        closed.get().finish();
        // Drives the lifecycle through destroy so the activity's teardown runs before the next
        // screen starts.
        closed.pause().stop().destroy();

        start("101-2");
        // The static recycle bin holds no view for the destroyed activity, even after another
        // screen has started.
        assertNull(WebViewArticlePageFragment.sRecycleBin.getRecycledView(closed.get()));
    }

    @Test
    public void theInAppBrowserShowsTheLink() {
        Intent intent = new Intent(app(), WebBrowserActivity.class).setData(Uri.parse("http://localhost:8642/news.html"));
        // The browser's WebView is the first child of the content view's first child; it loads the
        // intent's data URL and uses WebBrowserChromeClient.
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
        ViewGroup content = browser.findViewById(android.R.id.content);
        ShadowWebView view = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));

        assertEquals("http://localhost:8642/news.html", view.getLastLoadedUrl());
        assertTrue(view.getWebChromeClient() instanceof WebBrowserChromeClient);
    }

    private boolean signal(WebView view, String url) {
        // Returns the page client's decision for the URL; any signal it carries is dispatched
        // along the way.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static void assertBrowserOpened(ViewArticleStreamSetActivity activity, String url) {
        // Takes the next started activity off the queue, so successive calls check successive
        // intents.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(url, browser.getDataString());
    }

    private ActivityController<ViewArticleStreamSetActivity> launch(String guid) {
        // The URI carries category, subcategory and article, and the same guid also goes in the
        // start-article extra.
        Intent intent = new Intent(app(), ViewArticleStreamSetActivity.class)
                .putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create("1", "101", guid))
                .putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, guid);
        // A new session per launch, so events holds only this screen's actions; each event is cast
        // to RecordableEvent to read its action.
        MLNSession.getNewInstance(app()).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                events.add(((RecordableEvent) event).getEventAction());
            }
        });
        return Robolectric.buildActivity(ViewArticleStreamSetActivity.class, intent).setup();
    }

    /** Launches at the article and waits until its page drew it. */
    private ViewArticleStreamSetActivity start(String guid) {
        ViewArticleStreamSetActivity activity = launch(guid).get();
        waitFor(() -> loaded(activity, guid), 20000);
        return activity;
    }

    private static boolean loaded(ViewArticleStreamSetActivity activity, String guid) {
        // True once the page fragment has a view whose WebView has received HTML through
        // loadDataWithBaseURL; null checks cover the time before the page exists.
        return webView(activity, guid) != null && shadowOf(webView(activity, guid)).getLastLoadDataWithBaseURL() != null;
    }

    private static ViewPager pager(ViewArticleStreamSetActivity activity) {
        return activity.findViewById(R.id.articlePager);
    }

    private static WebViewArticlePageFragment page(ViewArticleStreamSetActivity activity, String guid) {
        // Page fragments are tagged "article:" plus the guid; the result is null until the pager
        // has created that page.
        return (WebViewArticlePageFragment) activity.getFragmentManager().findFragmentByTag("article:" + guid);
    }

    private static WebView webView(ViewArticleStreamSetActivity activity, String guid) {
        // Searches only the direct children of the page's root view and returns the first WebView,
        // or null if the fragment, its view or such a child is missing.
        Fragment page = page(activity, guid);
        if (page == null || page.getView() == null) {
            return null;
        }
        ViewGroup layout = (ViewGroup) page.getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
        return null;
    }
}
