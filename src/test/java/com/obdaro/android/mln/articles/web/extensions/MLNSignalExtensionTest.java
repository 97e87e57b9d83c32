package com.obdaro.android.mln.articles.web.extensions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.web.signals.AdSignal;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLNSignalExtensionTest {

    /**
     * One entry per receiver callback, in call order.
     */
    private final List<String> received = new ArrayList<>();
    private final MLNSignalExtension extension = new MLNSignalExtension(new SignalReceiver() {
        @Override
        public void onReady() {
            received.add("ready");
        }

        @Override
        public void onAppEvent(AppEventSignal signal) {
            received.add(signal.getEventCategory() + "/" + signal.getEventAction() + "/" + signal.getEventLabel());
        }

        @Override
        public void onNavigationSignal(NavigationSignal signal) {
            received.add(signal.getTargetUrl());
        }

        @Override
        public void onOpenSignal(OpenSignal signal) {
            received.add("open");
        }

        @Override
        public void onAdSignal(AdSignal signal) {
            // Records the class name and toString, which exposes the ad id parsed from the query.
            received.add(signal.getClass().getSimpleName() + " " + signal);
        }
    });

    @Test
    public void appSchemeUrlsBecomeSignalsAndOthersLoad() {
        // Only URLs that start with the scheme count; the same text inside an http path is left to
        // the WebView (false).
        assertFalse(extension.shouldOverrideUrlLoading(null, "http://localhost:8642/mln://ready"));
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://ready"));
        // Query values are percent-decoded, so "A%20B" becomes "A B"; the missing label reaches
        // the receiver as null.
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://appevent?category=A%20B&action=C"));
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://ad/ready"));
        // shown and clicked take their id from the query; ready has none, so it prints adId=null.
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://ad/shown?id=7"));
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://ad/clicked?id=8"));
        // Unknown or incomplete signals are still kept from the WebView, and dispatch nothing.
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://navigate"));
        // These return true as well, but none of them adds an entry to received.
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://ad/other"));
        assertTrue(extension.shouldOverrideUrlLoading(null, "mln://unknown"));

        // Five entries, one for each URL at the start of the test's intercepted list; the three
        // incomplete or unknown signals add nothing.
        assertEquals(asList("ready", "A B/C/null", "ReadyAdSignal ReadyAdSignal{adId=null}",
                "ShownAdSignal ShownAdSignal{adId=7}", "ClickedAdSignal ClickedAdSignal{adId=8}"), received);
    }

    @Test
    public void openSignalsOpenOnlyWhatTheArticleHas() {
        Subcategory subcategory = new Subcategory("101", "Local", Subcategory.SubcategoryType.ARTICLE, "");
        new Category("1", "News", 1, ImmutableList.of(subcategory));
        // Parsed with an empty media array, so the article has nothing to play.
        Article textOnly = DataUtils.gson().fromJson("{\"guid\":\"g\",\"media\":[]}", Article.class);
        ImmutableList<Article> articles = ImmutableList.of(textOnly);

        // A video open, a link without a url and an unknown type each give no intent for this
        // text-only article.
        for (OpenSignal signal : asList(new OpenSignal("video", null), new OpenSignal("link", null),
                new OpenSignal("other", "http://x"))) {
            assertFalse(signal.getIntent(RuntimeEnvironment.getApplication(), subcategory, textOnly, articles).isPresent());
        }
    }
}
