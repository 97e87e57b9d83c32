/*
 * Drives ContentWarden against the stub server and checks what it leaves behind. The settings
 * cases cover values stored with their types, a reload that reapplies settings only when the
 * stored checksum differs, and a tester source override. Other cases cover the navigation posted
 * on the content bus and the content loaded per subcategory. Content tests register Recorder
 * containers on the content bus, call requestContent and wait for the delegate callbacks. The
 * order of those callbacks is what each case asserts, alongside what the warden caches.
 */
package com.obdaro.android.mln.content.warden;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.NavigationEvent;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.data.Subcategory.SubcategoryType;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.common.collect.ImmutableList;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentWardenTest {

    @Test
    public void appliesTheServedSettingsWithTheirTypes() {
        TestSupport.loadSettingsAndNavigation();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app());
        // Each served setting is stored under its own type, so a float, an int and a string key
        // are read back with the matching getter.
        assertEquals(40.7128f, prefs.getFloat(AppSettings.DEFAULT_LATITUDE_FLOAT, 0f), 0.0001f);
        assertEquals(3, prefs.getInt(AppSettings.ARTICLE_STREAM_ADAGOGO_LIMIT_INT, 0));
        assertEquals("http://localhost:8642/content.gz", prefs.getString(AppSettings.CONTENT_FEEDS_INDEX_URL, null));
        // A stored settings checksum is what later reloads compare against.
        assertTrue(new AppSettings(app()).getSettingsIndexChecksum().isPresent());
        assertTrue(app().getContentWarden().hasSettings());
    }

    @Test
    public void appliesSettingsAgainOnlyWhenTheirChecksumChanged() {
        TestSupport.loadSettingsAndNavigation();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app());
        // commit writes synchronously, so the warden built next sees the edited value.
        prefs.edit().putString(AppSettings.DEFAULT_ZIPCODE, "changed").commit();

        loadAgain();
        // The checksum still matches, so the user's value is left in place.
        assertEquals("changed", prefs.getString(AppSettings.DEFAULT_ZIPCODE, null));

        // A checksum that differs from the served one makes the next reload apply the served
        // settings over the edit.
        new AppSettings(app()).storeSettingsIndexChecksum("older");
        loadAgain();
        assertEquals("10001", prefs.getString(AppSettings.DEFAULT_ZIPCODE, null));
    }

    @Test
    public void testerOverrideFetchesTheSettingsFromItsHost() {
        TestSupport.loadSettingsAndNavigation();
        MobileLocalNews.getSharedPreferences(app()).edit()
                .putBoolean(AdvancedSettingsFragment.PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE, true)
                .putString(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE, "localhost:1")
                .commit();
        // The log is cleared so that only the reload's requests are inspected.
        TestSupport.server().clearRequests();

        loadAgain();
        List<String> requests = TestSupport.server().requests();
        assertTrue(requests.contains("/content.gz"));
        // Once the override points elsewhere, the stub server sees the content index request but
        // no settings request.
        assertFalse(requests.contains("/settings.gz"));
    }

    @Test
    public void postsTheParsedNavigationOnTheContentBus() {
        final List<NavigationEvent> events = new ArrayList<>();
        // The subscriber is registered before loading so the single NavigationEvent posted during
        // the load is captured.
        app().getContentBus().register(new Object() {
            @Subscribe
            public void onNavigation(NavigationEvent event) {
                events.add(event);
            }
        });
        TestSupport.loadSettingsAndNavigation();
        ContentWarden warden = app().getContentWarden();

        assertEquals(1, events.size());
        ImmutableList<Category> categories = events.get(0).getCategories();
        // The event and the warden hand out the same list instance.
        assertSame(categories, warden.getNavigation().get());
        assertEquals(asList("1", "2", "3"), ids(categories));
        assertEquals(5, warden.getCategory("3").get().getType());
        // Subcategory lookups take the category id too, so the same subcategory id under another
        // category is absent, as checked below.
        Subcategory local = warden.getSubcategory("1", "101").get();
        assertEquals(SubcategoryType.ARTICLE, local.getType());
        assertEquals("http://localhost:8642/feeds/101.json", local.getPath());
        // Each subcategory points back at the same Category object that contains it.
        assertSame(categories.get(0), local.getParent());
        assertEquals(SubcategoryType.PUSH, warden.getSubcategory("3", "301").get().getType());
        assertFalse(warden.getSubcategory("1", "301").isPresent());
    }

    @Test
    public void loadsFreshContentIntoTheContainer() {
        TestSupport.loadSettingsAndNavigation();
        ContentWarden warden = app().getContentWarden();
        Recorder recorder = new Recorder("1", "101");

        recorder.load(warden.getSubcategory("1", "101").get());

        // A first load into an empty container reports start, updated and finish, in that order.
        assertEquals(asList("start", "updated", "finish"), recorder.calls);
        VersionedSubcategoryContent content = recorder.container.getContent();
        // The container and the warden's cache hold one and the same content object.
        assertSame(content, warden.getContent("1", "101").get());
        assertEquals("101-1", content.getArticles().get(0).getGuid());
        assertEquals(3, content.getArticles().size());
        assertEquals("http://localhost:8642/images/red.png", content.getFirstImage());
        assertEquals("Local: the latest stories", content.getFirstDescription());
        // Freshly downloaded content has no local access time yet.
        assertFalse(content.getLastLocalAccess().isPresent());
    }

    @Test
    public void unchangedFeedKeepsTheContentWithANewAccessTime() {
        TestSupport.loadSettingsAndNavigation();
        ContentWarden warden = app().getContentWarden();
        Subcategory sub = warden.getSubcategory("2", "201").get();
        Recorder first = new Recorder("2", "201");
        first.load(sub);
        VersionedSubcategoryContent loaded = first.container.getContent();

        // The calls are cleared so the second load's calls can be compared on their own; load
        // counts its three calls from the current size anyway.
        first.calls.clear();
        Recorder later = new Recorder("2", "201");
        // Both recorders are registered, so this one request notifies both containers, and each
        // reports against what it already held.
        first.load(sub);

        assertEquals(asList("start", "unchanged", "finish"), first.calls);
        // unchanged on the server, but new to a container that had nothing yet
        assertEquals(asList("start", "updated", "finish"), later.calls);
        VersionedSubcategoryContent reused = warden.getContent("2", "201").get();
        // The unchanged feed yields a new content object whose checksum, update time and articles
        // equal the earlier one's, now with a local access time.
        assertNotSame(loaded, reused);
        assertEquals(loaded.getChecksum(), reused.getChecksum());
        assertEquals(loaded.getUpdateTime(), reused.getUpdateTime());
        assertEquals(loaded.getArticles(), reused.getArticles());
        assertTrue(reused.getLastLocalAccess().isPresent());

        // Clearing the stored access times means the next reuse has none to attach.
        ContentWarden.clearAllLastAccesssedPrefs(app());
        first.load(sub);
        assertFalse(warden.getContent("2", "201").get().getLastLocalAccess().isPresent());
    }

    @Test
    public void emptyPathFailedRequestAndUnparseableFeedFail() {
        TestSupport.loadSettingsAndNavigation();
        // Three subcategories that cannot load: an empty path, a URL whose request fails, and a
        // URL that returns an image rather than a feed.
        Category category = new Category("9", "Broken", 1, ImmutableList.of(
                new Subcategory("901", "No path", SubcategoryType.ARTICLE, ""),
                new Subcategory("902", "Missing", SubcategoryType.ARTICLE, "http://localhost:8642/feeds/none.json"),
                new Subcategory("903", "Not a feed", SubcategoryType.ARTICLE, "http://localhost:8642/images/red.png")));
        for (Subcategory sub : category.getSubcategories()) {
            Recorder recorder = new Recorder("9", sub.getId());
            recorder.load(sub);
            // The subcategory name is the failure message, so a broken case is named in the
            // report.
            assertEquals(sub.getName(), asList("start", "failed", "finish"), recorder.calls);
            // A failed load caches nothing for the subcategory.
            assertFalse(app().getContentWarden().getContent("9", sub.getId()).isPresent());
        }
    }

    private static void loadAgain() {
        // A new warden is built from the app's resource manager and content bus. The test relies
        // on construction alone to bring navigation in, waiting up to 20000 ms.
        final ContentWarden warden = new ContentWarden(app(), app().getResourceManager(), app().getContentBus());
        waitFor(() -> warden.getNavigation().isPresent(), 20000);
    }

    private static List<String> ids(List<Category> categories) {
        List<String> result = new ArrayList<>();
        for (Category category : categories) {
            result.add(category.getId());
        }
        return result;
    }

    /** A registered container whose delegate records its calls. */
    private static class Recorder implements NotifyingContentContainer.ContentDelegate {
        /**
         * Holds callback names in the order they arrive; each delegate method appends one entry.
         */
        final List<String> calls = new ArrayList<>();
        final NotifyingContentContainer container;

        Recorder(String catId, String subcatId) {
            // The container is bound to one category and subcategory and reports to this recorder.
            container = new NotifyingContentContainer(catId, subcatId, this);
            // Registration on the content bus is what lets the warden's posts reach the container.
            app().getContentBus().register(container);
        }

        void load(Subcategory sub) {
            // Each outcome tested here produces three callbacks: start, the result and finish.
            // Counting from the current size lets one recorder load again and wait for just the
            // new three.
            int finished = calls.size() + 3;
            app().getContentWarden().requestContent(sub);
            waitFor(() -> calls.size() >= finished, 20000);
        }

        @Override public void onSubcategoryContentUpdateStart() { calls.add("start"); }
        @Override public void onSubcategoryContentUpdated() { calls.add("updated"); }
        @Override public void onSubcategoryContentUpdateFinish() { calls.add("finish"); }
        @Override public void onSubcategoryContentUnchanged() { calls.add("unchanged"); }
        @Override public void onSubcategoryContentUpdateFailed() { calls.add("failed"); }
        @Override public void onNavigationPresent() { calls.add("present"); }
        @Override public void onNavigationNoLongerValid() { calls.add("gone"); }
    }
}
