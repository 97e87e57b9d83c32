/*
 * Robolectric tests that drive MLNSession through AppOpenAdActivity, its event factory and
 * MLNMetricRecorder, then check the request lines that the local test server logs for the session
 * and event URLs. Each test starts from a cleared session singleton, freshly loaded settings and
 * navigation, and an emptied request log, so any line found by awaitRequest was sent during that
 * test. The tests also cover storing and restoring a session, expiry under a clock moved forward,
 * and how events are counted and described.
 */
package com.obdaro.android.mln.session;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.loadSettingsAndNavigation;
import static com.obdaro.android.mln.TestSupport.server;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.ArticleData;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.MLNMetricRecorder;
import com.google.common.collect.ImmutableList;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The event test passes only this subcategory, yet it expects cat=3 as well as subcat=12 in
     * the event URL.
     */
    private final Subcategory local = new Subcategory("12", "Local", Subcategory.SubcategoryType.ARTICLE, "x");
    private final Category news = new Category("3", "News", 0, ImmutableList.of(local));

    /**
     * Runs before each test and is called again partway through the restore test to drop the
     * in-memory session.
     */
    @Before
    public void forgetCachedSession() {
        // Nulling the static field through reflection means getExistingInstance cannot hand back a
        // session left over from an earlier test.
        ReflectionHelpers.setStaticField(MLNSession.class, "sInstance", null);
        loadSettingsAndNavigation();
        server().clearRequests();
    }

    /**
     * Waits up to 10 seconds for the server to see a request with this prefix, then returns the
     * first logged line that has it. The prefix doubles as the failure message, and if the wait
     * succeeds but no line matches, an AssertionError is thrown.
     */
    private static String awaitRequest(String prefix) throws InterruptedException {
        assertTrue(prefix, server().awaitRequest(prefix, 10000));
        for (String line : server().requests()) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError(prefix);
    }

    @Test
    public void activityStartsSessionThatReachesSessionUrl() throws Exception {
        AppOpenAdActivity activity = Robolectric.buildActivity(AppOpenAdActivity.class).create().get();
        MLNSession session = activity.getSession();
        // The run parameter carries the id of the session the activity created, and app=1001 comes
        // from the loaded settings.
        String line = awaitRequest("/metrics/session?run=" + session.getSessionId() + "&app=1001&ver=");
        // every placeholder is filled; the first run follows the closed placeholder session
        assertFalse(line, line.contains("=_"));
        assertTrue(line, line.contains("&lastrun=INVALID_SESSION&lastsec=0&lastlat=-999.0"));
    }

    @Test
    public void recordedEventReachesEventUrl() throws Exception {
        MLNSession session = MLNSession.getNewInstance(app());
        session.recordEvent(session.getEventFactory().createSubcategoryEvent(local));
        String line = awaitRequest("/metrics/event?app=1001");
        assertFalse(line, line.contains("=_"));
        // In this test latitude and longitude are sent as -999.0, and the subcategory's parent
        // category is reported as cat=3.
        assertTrue(line, line.contains("&lat=-999.0&lng=-999.0&cat=3&selected=0&subcat=12&title="));
    }

    @Test
    public void storedSessionIsRestoredAndReportedAsLastSession() throws Exception {
        MLNSession first = MLNSession.getNewInstance(app());
        // queueStore writes in the background, so the test polls for up to 5 seconds for a
        // non-empty session file. Clearing the cached instance before the file exists would leave
        // getExistingInstance nothing to restore.
        first.queueStore(app());
        waitFor(() -> SessionInfo.getMostRecentSessionFile(app()) != null
                && SessionInfo.getMostRecentSessionFile(app()).length() > 0, 5000);
        forgetCachedSession();

        MLNSession restored = MLNSession.getExistingInstance(app());
        assertEquals(first.getSessionId(), restored.getSessionId());
        assertFalse(restored.isClosed());
        // Starting a new session reports the restored one as lastrun. Contrast this with the
        // activity test, where a fresh start reports INVALID_SESSION.
        String line = awaitRequest("/metrics/session?run=" + MLNSession.getNewInstance(app()).getSessionId());
        assertTrue(line, line.contains("&lastrun=" + first.getSessionId() + "&lastsec=0&"));
    }

    @Test
    public void sessionWithoutLastSessionSendsMarkers() throws Exception {
        // With a null last session, the markers are the integer forms -1 and -999. The placeholder
        // session case instead sends lastlat=-999.0.
        new MLNMetricRecorder().startSession(app(), "app", "1.0", SessionInfo.create("run1", Clock.systemClock(), null));
        String line = awaitRequest("/metrics/session?");
        assertTrue(line, line.endsWith("&lastrun=-1&lastsec=-1&lastlat=-999&lastlng=-999"));
    }

    @Test
    public void expiredSessionEndsAndActivityRelaunchesRoot() {
        MobileLocalNews.resetMode();
        MLNSession old = MLNSession.getNewInstance(app());
        // The old session's clock is set 11 minutes past real time, and the assert confirms this
        // is enough for isExpired.
        final long later = System.currentTimeMillis() + 11 * 60 * 1000;
        old.setClock(new Clock() {
            @Override public long timestamp() { return later; }
            @Override public LocalDateTime now() { return Clock.getDateTimeForInstant(later); }
        });
        assertTrue(old.isExpired());

        // The activity built afterwards finds the expired session, marks itself as expiring and
        // finishes. It also holds a new, unexpired session with a different id.
        AppOpenAdActivity activity = Robolectric.buildActivity(AppOpenAdActivity.class).create().get();
        assertTrue(activity.isExpiring());
        assertTrue(activity.isFinishing());
        assertNotEquals(old.getSessionId(), activity.getSession().getSessionId());
        assertFalse(activity.getSession().isExpired());
    }

    @Test
    public void eventsAreCountedAndDescribed() {
        MLNSession session = MLNSession.getNewInstance(app());
        MLNEventFactory factory = session.getEventFactory();
        Article article = new ArticleData();
        article.setLink("http://a/1");
        session.recordEvent(factory.createCategoryEvent(news));
        session.recordEvent(factory.createCategoryEvent(news));
        session.recordEvent(factory.createSubcategoryEvent(local));
        session.recordEvent(factory.createArticleViewedEvent(news, local, article));
        session.recordEvent(factory.createMediaPlayedEvent(news, local, article, "PLAYED:v"));
        // Two category events count as 2. The media played event does not add to articlesViewed,
        // which stays at 1.
        assertEquals(2, session.getCategoriesVisited());
        assertEquals(1, session.getSubcategoriesVisited());
        assertEquals(1, session.getArticlesViewed());

        // A category event is described by its name alone, and a subcategory event by the parent
        // and child names joined with "|"; null category parts become "Unknown".
        assertEquals("News", factory.createCategoryEvent(news).getEventDescription());
        assertEquals("News|Local", factory.createSubcategoryEvent(local).getEventDescription());
        // a video played by URL has no category
        assertEquals("Unknown|Unknown|PLAYED:v",
                factory.createMediaPlayedEvent(null, null, null, "PLAYED:v").getEventDescription());
    }
}
