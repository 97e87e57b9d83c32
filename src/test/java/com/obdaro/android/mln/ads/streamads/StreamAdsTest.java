/*
 * Tests stream ads both against the stub server and on their own. One test opens the category
 * screen and checks the ad placed just below the visible articles, including its impression and
 * its click. One test walks through the order in which ad fill settings take precedence. One
 * checks how suppliers combine: limiting, shutting off and ordered fallback. The last drives
 * StreamScrollingAdManager with hand-made scroll events. Every ad built by ad() hands its tasks to
 * mCountingExecutor, which counts them in mImpressions instead of running them.
 */
package com.obdaro.android.mln.ads.streamads;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;

import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Executor;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StreamAdsTest {
    /**
     * A one-element array, so the executor lambda can increment it; the manager test reads it as
     * the impression count.
     */
    private final int[] mImpressions = new int[1];
    /**
     * Counts each submitted task without running it, so an impression shows up as a count rather
     * than as a network request.
     */
    private final Executor mCountingExecutor = r -> mImpressions[0]++;

    /**
     * Builds a new ad item on each call, wired to the counting executor.
     */
    private StreamItem ad() {
        return new AdagogoStreamAdSupplier.AdagogoStreamItem(new HTMLAdagogoAd(), mCountingExecutor);
    }

    @Test
    public void streamGetsTheServedAdBelowTheVisibleArticles() {
        TestSupport.loadSettingsAndNavigation();
        StubServer server = TestSupport.server();
        // Cleared so that the request checks below see only the requests made by this screen.
        server.clearRequests();
        Intent intent = new Intent(app(), ViewCategoryActivity.class)
                .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, MlnUri.create("1", "101"));
        ViewCategoryActivity activity = Robolectric.buildActivity(ViewCategoryActivity.class, intent).setup().get();
        GridView[] grid = new GridView[1];
        // Polls until the stream fragment has a grid whose adapter holds four items; the array
        // lets the lambda pass the grid back out.
        waitFor(() -> (grid[0] = stream(activity).getRefreshableView()) != null && grid[0].getCount() == 4, 20000);
        int adPos = grid[0].getLastVisiblePosition() + 1; // the first position below the visible articles
        assertTrue(grid[0].getItemAtPosition(adPos) instanceof AdagogoStreamAdSupplier.AdagogoStreamItem);
        StreamItem ad = (StreamItem) grid[0].getItemAtPosition(adPos);
        assertEquals("Harbor Street Bakery", ad.getTitle().get());
        assertEquals("Sponsored", ad.getBorderMessage().get());
        // The ad request carries the placement plus the category and subcategory ids of the target
        // URI.
        assertTrue(String.join("\n", server.requests()).contains("placement=stream&cat=1&subcat=101"));

        // on screen it reports its impression; its click opens the landing page
        grid[0].setSelection(adPos);
        waitFor(() -> String.join("\n", server.requests()).contains("/adagogo/impression?ad=adagogo-1001"), 10000);
        // getChildAt indexes only the views on screen, so the child index is the adapter position
        // minus the first visible position.
        grid[0].performItemClick(grid[0].getChildAt(adPos - grid[0].getFirstVisiblePosition()), adPos, adPos);
        // The click starts a VIEW intent for the landing page rather than an in-app screen.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8642/adagogo/landing.html", opened.getDataString());
    }

    private static SubcategoryArticleStreamFragment stream(ViewCategoryActivity activity) {
        return (SubcategoryArticleStreamFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void fillOptionFollowsTesterSwitchThenDfpFlagThenStoredOption() {
        TestSupport.loadSettingsAndNavigation();
        assertSame(AdNetworkFillOption.ALL, AppSettings.getAdOption(app())); // as served
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app());
        // commit() writes synchronously, so each getAdOption call below reads the value just
        // stored.
        prefs.edit().remove(AppSettings.AD_FILL_OPTION).commit();
        // With no stored option, and also with an unrecognised string, the result is NONE.
        assertSame(AdNetworkFillOption.NONE, AppSettings.getAdOption(app()));
        prefs.edit().putString(AppSettings.AD_FILL_OPTION, "dfp_only").commit();
        assertSame(AdNetworkFillOption.DFP_ONLY, AppSettings.getAdOption(app()));
        // DFP_ONLY leaves article-list ads switched off.
        assertFalse(AdNetworkFillOption.DFP_ONLY.enableArticleListAds());
        prefs.edit().putString(AppSettings.AD_FILL_OPTION, "unknown").commit();
        assertSame(AdNetworkFillOption.NONE, AppSettings.getAdOption(app()));
        // The stored string is still "all", yet setting the boolean "100121" alone turns the
        // result into DFP_ONLY.
        prefs.edit().putString(AppSettings.AD_FILL_OPTION, "all").putBoolean("100121", true).commit();
        assertSame(AdNetworkFillOption.DFP_ONLY, AppSettings.getAdOption(app()));
        // The tester switch outranks both the flag and the stored option and yields NONE.
        prefs.edit().putBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, true).commit();
        assertSame(AdNetworkFillOption.NONE, AppSettings.getAdOption(app()));
    }

    @Test
    public void suppliersKeepOrderLimitAndShutOffAfterAFailure() {
        StreamItem ad = ad();
        int[] calls = new int[1];
        AdSupplier always = () -> {
            calls[0]++;
            return Optional.of(ad);
        };
        // The limit passes the first two calls through and then answers absent without calling the
        // inner supplier, so calls stays at 2; a limit of 0 never reaches it either.
        AdSupplier limited = LimitingProxyAdSupplier.limitSupplier(always, 2);
        assertTrue(limited.get().isPresent());
        assertTrue(limited.get().isPresent());
        assertFalse(limited.get().isPresent());
        assertEquals(2, calls[0]);
        assertFalse(LimitingProxyAdSupplier.limitSupplier(always, 0).get().isPresent());

        Iterator<Optional<StreamItem>> answers = Arrays.asList(Optional.of(ad),
                Optional.<StreamItem>absent(), Optional.of(ad)).iterator();
        // After the first absent answer the supplier stays shut, so the third, present answer is
        // never pulled and the iterator still has it.
        AdSupplier shutoff = ShutoffAdSupplier.shutoffOnFail(answers::next);
        assertTrue(shutoff.get().isPresent());
        assertFalse(shutoff.get().isPresent());
        assertFalse(shutoff.get().isPresent());
        assertTrue(answers.hasNext());
        // A thrown exception counts as a failure: the first get returns absent instead of
        // throwing, and the second get does not reach the lambda, so calls goes from 2 to only 3.
        AdSupplier throwing = ShutoffAdSupplier.shutoffOnFail(() -> {
            calls[0]++;
            throw new IllegalStateException("no connection");
        });
        assertFalse(throwing.get().isPresent() || throwing.get().isPresent());
        assertEquals(3, calls[0]);

        AdSupplier never = Optional::absent;
        // Suppliers are asked in list order and the first present answer is returned; only always
        // adds to calls, taking it to 4.
        assertSame(ad, new OrderedMultiAdSupplier(ImmutableList.of(never, always, throwing)).get().get());
        assertEquals(4, calls[0]);
        // When every supplier answers absent, so does the combined one.
        assertFalse(new OrderedMultiAdSupplier(ImmutableList.<AdSupplier>of(never)).get().isPresent());
    }

    @Test
    public void managerSpacesAdsAndReportsWhenNoneIsOnScreen() {
        int[] noAds = new int[1];
        // The Runnable counts each report that no ad is on screen.
        StreamScrollingAdManager manager = new StreamScrollingAdManager(app(), () -> noAds[0]++, "1", "101");
        GridView grid = new GridView(app());
        // The arguments are first visible position, visible count and total. Before
        // changeVisibility(true) nothing is reported. Becoming visible with items 0 to 2 on screen
        // and no ad reports once, and the same window scrolled again does not report a second
        // time.
        manager.onScroll(grid, 0, 3, 20); // not shown to the user yet
        manager.changeVisibility(grid, true);
        assertEquals(1, noAds[0]);
        manager.onScroll(grid, 0, 3, 20);
        assertEquals(1, noAds[0]);

        // The first suggestion, 3, is just past the three visible items. After the ad at 3, both 6
        // and 0 are refused and the next suggestion is 7.
        assertEquals(3, manager.getSuggestedAdPosition());
        assertTrue(manager.placeAd(3, ad()));
        assertFalse(manager.placeAd(6, ad()));
        assertFalse(manager.placeAd(0, ad()));
        assertEquals(7, manager.getSuggestedAdPosition());

        // Windows 2–4 and 3–5 both contain the ad at 3, yet it reports one impression.
        manager.onScroll(grid, 2, 3, 20);
        manager.onScroll(grid, 3, 3, 20);
        assertEquals(1, mImpressions[0]); // once, however often it is on screen
        // Windows 5–7 and 6–8 contain no ad, but only the first of them reports, which raises
        // noAds to 2.
        manager.onScroll(grid, 5, 3, 20);
        manager.onScroll(grid, 6, 3, 20);
        assertEquals(2, noAds[0]);
        // The suggestion 9 is the slot just past the window 6–8; getAds keeps its positions in
        // ascending order.
        assertEquals(9, manager.getSuggestedAdPosition());
        assertTrue(manager.placeAd(9, ad()));
        assertEquals(Arrays.asList(3, 9), ImmutableList.copyOf(manager.getAds().keySet()));

        // Once the grid is hidden, a window without an ad no longer reports.
        manager.changeVisibility(grid, false);
        manager.onScroll(grid, 12, 3, 20);
        assertEquals(2, noAds[0]);
    }
}
