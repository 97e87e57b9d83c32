/*
 * Drives FrontPageActivity and the root-mode selection under Robolectric, with the stub server
 * supplying settings, navigation and feeds before each test. Tests build the activity and wait for
 * the asynchronously filled views. They then act through clicks, menus and back presses, and check
 * which activity stacks were started by draining the recorded started intents. Two shadows adjust
 * Robolectric so that TaskStackBuilder launches are recorded and back presses pop the fragment
 * back stack first. The alert rule, the root-mode choice and the banner configuration are covered
 * as well.
 */
package com.obdaro.android.mln.frontpage;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.FrontPageRootMode;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.SettingsFragment;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Both shadows apply to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrontPageActivityTest.ShadowTaskStackBuilder.class, FrontPageActivityTest.ShadowBackActivity.class})
public class FrontPageActivityTest {
    private SharedPreferences mPrefs;

    @Before
    public void loadNavigation() {
        TestSupport.loadSettingsAndNavigation();
        // The mode is reset before each test so the root mode is chosen again from the preferences
        // that test sets.
        MobileLocalNews.resetMode();
        mPrefs = MobileLocalNews.getSharedPreferences(app());
        // no app-open ad over the front page
        mPrefs.edit().putBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, true).commit();
    }

    @Test
    public void showsOneCellPerCategoryWithTheFeaturedStoriesOfItsFirstSubcategory() throws Exception {
        StubServer server = TestSupport.server();
        // The log is cleared before launch so the metrics checks below only see requests made by
        // this activity.
        server.clearRequests();
        FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // Cells fill asynchronously; waiting for the third cell's three stories means the last
        // category's feed has arrived too.
        waitFor(() -> cells(activity).size() == 3 && stories(cells(activity).get(2)).size() == 3, 20000);

        FrontPageFeaturedStoriesView news = cells(activity).get(0);
        assertEquals("News", ((TextView) news.findViewById(R.id.cell_title)).getText().toString());
        assertEquals("Local story 1", stories(news).get(0).getText().toString());
        assertEquals(MobileLocalNews.getAppName(), activity.getActionBar().getTitle().toString());
        assertTrue(server.awaitRequest("/metrics/event", 10000));
        // A metrics request carrying cat=0 is expected from showing the front page.
        assertTrue(String.join("\n", server.requests()).contains("cat=0"));
    }

    @Test
    public void cellAndStoryTapsOpenTheirStacks() {
        FrontPageActivity activity = launchWithCells();
        StubServer server = TestSupport.server();
        // The log is cleared so the cat=2 request found below comes from the cell tap.
        server.clearRequests();

        cells(activity).get(1).performClick();
        // Tapping a cell opens its category's first subcategory under a front page entry, and
        // reports cat=2.
        assertStack(MlnUri.create("2", "201"), FrontPageActivity.class, ViewCategoryActivity.class);
        waitFor(() -> String.join("\n", server.requests()).contains("cat=2"), 10000);

        stories(cells(activity).get(0)).get(1).performClick();
        List<Intent> stack = assertStack(MlnUri.create("1", "101", "101-2"),
                FrontPageActivity.class, ViewCategoryActivity.class, ViewArticleStreamSetActivity.class);
        // The article stack's last intent also names the tapped story as the starting article.
        assertEquals("101-2", stack.get(2).getStringExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID));
    }

    @Test
    public void settingsMenuOpensSettingsAndBackClosesThemBeforeLeaving() {
        FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The settings entry is the menu item with id 0.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(0)));
        // The fragment replaces the content asynchronously, so the test waits up to 5000 ms.
        waitFor(() -> activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment, 5000);

        activity.onBackPressed();
        // The first back press pops settings off the back stack and leaves the activity running;
        // only the second one finishes it.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertBarShowsTheNewestAlertOpensItAndStaysClosed() {
        // A closed time of -1 counts as never closed, so the bar may show.
        mPrefs.edit().putLong(AlertController.USER_CLOSED_ALERT_TIME, -1).commit();
        ActivityController<FrontPageActivity> controller = Robolectric.buildActivity(FrontPageActivity.class).setup();
        FrontPageActivity activity = controller.get();
        View bar = activity.findViewById(R.id.alert_bar);
        waitFor(bar::isShown, 20000);
        assertEquals("Breaking story 1", ((TextView) activity.findViewById(R.id.alert_text)).getText().toString());

        bar.performClick();
        // Tapping the bar opens the alert's own article, three activities deep.
        assertStack(MlnUri.create("3", "301", "301-1"),
                FrontPageActivity.class, ViewCategoryActivity.class, ViewArticleStreamSetActivity.class);

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(AlertController.ALERTS_ITEM_ID)));
        // The alerts menu item opens the alert subcategory without an article.
        assertStack(MlnUri.create("3", "301"), FrontPageActivity.class, ViewCategoryActivity.class);

        activity.findViewById(R.id.alert_close).performClick();
        assertFalse(bar.isShown());
        // Closing stores a close time, checked against a fixed lower bound rather than an exact
        // value.
        assertTrue(mPrefs.getLong(AlertController.USER_CLOSED_ALERT_TIME, -1) >= 1699959600000L);
        controller.pause().resume();
        // After a pause and resume, the stored close time keeps the bar hidden.
        assertFalse(bar.isShown());

        // the audio bar appearing dismisses the alert
        mPrefs.edit().putLong(AlertController.USER_CLOSED_ALERT_TIME, -1).commit();
        controller.pause().resume();
        // Resuming re-reads the close time, so resetting it brings the bar back.
        assertTrue(bar.isShown());
        activity.onVisibilityChanged(true);
        assertFalse(bar.isShown());
    }

    @Test
    public void alertIsShownOnlyWhenNotClosedSinceAndTheDelegateAllows() {
        // The alert shows when it has never been closed (-1) or was closed strictly earlier.
        // Closed at 999 shows, but closed at 1000, the same moment, does not. A delegate that
        // refuses hides it regardless.
        long alertTime = 1000L;
        assertTrue(AlertController.shouldShowAlert(alertTime, -1L, true));
        assertTrue(AlertController.shouldShowAlert(alertTime, 999L, true));
        assertFalse(AlertController.shouldShowAlert(alertTime, 1000L, true));
        assertFalse(AlertController.shouldShowAlert(alertTime, -1L, false));
    }

    @Test
    public void rootModeFollowsTheTesterOverrideThenTheSettingAndLaunchesItsStack() {
        // The tester override takes precedence over the setting stored under "100138", which here
        // is -1.
        mPrefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_STYLE, AdvancedSettingsFragment.DRAWER_MODE)
                .putString("100138", "-1").commit();
        RootMode mode = MobileLocalNews.getMode(app());
        assertTrue(mode instanceof CategoryRootMode);
        mode.launchStackForUri(app(), MlnUri.create("1", "101", "101-1"));
        List<Intent> stack = assertStack(MlnUri.create("1", "101", "101-1"),
                ViewCategoryActivity.class, ViewCategoryActivity.class, ViewArticleStreamSetActivity.class);
        // With the override, the root screen targets category 0.
        assertEquals(Optional.of("0"), uri(stack.get(0)).getCategoryId());

        MobileLocalNews.resetMode();
        // Without the override, setting 2 gives the same category-style stack, rooted at category
        // 2.
        mPrefs.edit().remove(AdvancedSettingsFragment.PREFS_TESTER_OVERRIDE_STYLE).putString("100138", "2").commit();
        MobileLocalNews.getMode(app()).launchStackForUri(app(), MlnUri.create("2", "202"));
        stack = assertStack(MlnUri.create("2", "202"), ViewCategoryActivity.class, ViewCategoryActivity.class);
        assertEquals(Optional.of("2"), uri(stack.get(0)).getCategoryId());

        MobileLocalNews.resetMode();
        mPrefs.edit().putString("100138", "-1").commit();
        // With neither an override nor a category, the mode is the front page singleton.
        assertSame(FrontPageRootMode.getInstance(), MobileLocalNews.getMode(app()));
    }

    @Test
    public void bannerShowsWhenTheFillOptionAllowsItWithTheTesterOverrideFirst() {
        // Ads are re-enabled here, undoing the before-each setting, and the fill option allows the
        // banner.
        mPrefs.edit().putBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, false)
                .putString(AppSettings.AD_FILL_OPTION, "dfp_only").commit();
        FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        PublisherAdView banner = banner(activity);
        assertEquals("/6499/mln_banner", banner.getAdUnitId());
        assertTrue(banner.isShown());
        activity.hideAd();
        // hideAd and showAd only toggle the existing banner's visibility.
        assertFalse(banner.isShown());
        activity.showAd();
        assertTrue(banner.isShown());

        // The tester's ad id replaces the served unit for activities built afterwards.
        mPrefs.edit().putString(AdvancedSettingsFragment.PREFS_TESTER_SELECT_AD_ID, "custom-unit").commit();
        assertEquals("custom-unit", banner(Robolectric.buildActivity(FrontPageActivity.class).setup().get()).getAdUnitId());

        mPrefs.edit().putString(AppSettings.AD_FILL_OPTION, "none").commit();
        // With the fill option "none", no banner view is added at all.
        assertNull(banner(Robolectric.buildActivity(FrontPageActivity.class).setup().get()));
    }

    private static FrontPageActivity launchWithCells() {
        FrontPageActivity activity = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // Waits on the first cell's stories, which the story-tap test clicks.
        waitFor(() -> cells(activity).size() == 3 && stories(cells(activity).get(0)).size() == 3, 20000);
        return activity;
    }

    /** Checks the activities started since the last call, in order, and the target of the last. */
    private static List<Intent> assertStack(MlnUri target, Class<?>... activities) {
        // getNextStartedActivity removes intents as it returns them, so each call only sees
        // launches since the last one. Inserting each intent at the front reverses the returned
        // order into launch order.
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        // The count must match exactly, so an extra or missing launch fails.
        assertEquals(activities.length, started.size());
        for (int i = 0; i < activities.length; i++) {
            assertEquals(activities[i].getName(), started.get(i).getComponent().getClassName());
        }
        // Only the last intent's target is checked, field by field, rather than comparing whole
        // MlnUri objects.
        MlnUri uri = uri(started.get(started.size() - 1));
        assertEquals(target.getCategoryId(), uri.getCategoryId());
        assertEquals(target.getSubcategoryId(), uri.getSubcategoryId());
        assertEquals(target.getArticleGuid(), uri.getArticleGuid());
        return started;
    }

    private static MlnUri uri(Intent intent) {
        MlnUri uri = (MlnUri) intent.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI);
        // Category screens and article screens store the target under different extras; an intent
        // carrying neither yields null.
        return uri != null ? uri : (MlnUri) intent.getSerializableExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI);
    }

    private static PublisherAdView banner(FrontPageActivity activity) {
        // Searches the whole window so the banner is found wherever it is placed; null means none
        // was added.
        List<PublisherAdView> banners = find(activity.getWindow().getDecorView(), PublisherAdView.class);
        return banners.isEmpty() ? null : banners.get(0);
    }

    private static List<FrontPageFeaturedStoriesView> cells(FrontPageActivity activity) {
        return find(activity.findViewById(R.id.content), FrontPageFeaturedStoriesView.class);
    }

    private static List<TextView> stories(FrontPageFeaturedStoriesView cell) {
        return find(cell.findViewById(R.id.cell_stories), TextView.class);
    }

    // Runs a depth-first, pre-order search that includes the starting view and keeps descending
    // into matching groups, so nested matches are returned too.
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return result;
    }

    /** Robolectric records Context.startActivities, not the per-user path TaskStackBuilder takes. */
    @Implements(TaskStackBuilder.class)
    public static class ShadowTaskStackBuilder {
        @RealObject
        private TaskStackBuilder mRealBuilder;

        @Implementation
        protected int startActivities(Bundle options, UserHandle userHandle) {
            // The source context is private, so it is read by reflection and asked to start the
            // whole intent array, which Robolectric records.
            Context context = ReflectionHelpers.getField(mRealBuilder, "mSourceContext");
            context.startActivities(mRealBuilder.getIntents(), options);
            return 0;
        }
    }

    /** Robolectric's back only finishes; the framework first pops the fragment back stack. */
    @Implements(Activity.class)
    public static class ShadowBackActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            // popBackStackImmediate returns true when it removed an entry; only with nothing to
            // pop does the press fall through to finishing.
            if (!realActivity.getFragmentManager().popBackStackImmediate()) {
                super.onBackPressed();
            }
        }
    }
}
