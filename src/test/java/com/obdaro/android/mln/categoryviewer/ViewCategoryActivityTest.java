/*
 * Drives ViewCategoryActivity against the stub server. It checks which subcategory and articles
 * are shown, that tapping opens the article pager, that a target article in the URI opens by
 * itself, the empty-state messages, and the refresh when the content warden is asked for new
 * content. start() reloads settings and navigation before each activity is built. The tests then
 * poll the grid through articleTitles(), which skips ad items so that article counts ignore any
 * ads.
 */
package com.obdaro.android.mln.categoryviewer;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.items.ArticleStreamItemContainer;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ViewCategoryActivityTest {

    @Test
    public void showsTheCategorysFirstSubcategoryFromTheServer() {
        // With no subcategory in the URI, the category's first one is shown, with three local
        // stories.
        ViewCategoryActivity activity = start(MlnUri.create("1", null));
        waitFor(() -> articleTitles(activity).size() == 3, 20000);

        assertEquals(asList("Local story 1", "Local story 2", "Local story 3"), articleTitles(activity));
        assertEquals("News", activity.getActionBar().getTitle());
        // Opening the screen counts one subcategory visit on the session.
        assertEquals(1, activity.getSession().getSubcategoriesVisited());

        GridView grid = grid(activity);
        // getView with a null convertView builds a new cell, so its fields show what the adapter
        // binds for position 0.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Local story 1", ((TextView) cell.findViewById(R.id.headerImageTitle)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.headerImage).getVisibility());
        assertTrue(((TextView) cell.findViewById(R.id.articleSummary)).getText().toString()
                .startsWith("Local story 1: what happened"));
    }

    @Test
    public void tappingAnArticleOpensThePagerAtIt() {
        ViewCategoryActivity activity = start(MlnUri.create("2", "202"));
        waitFor(() -> articleTitles(activity).size() == 3, 20000);
        GridView grid = grid(activity);
        // Looked up by id, because ads can shift the adapter positions.
        int position = positionOf(grid, "202-2");

        // The tap only records the intent; the pager is then built from that captured intent.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewArticleStreamSetActivity.class.getName(), started.getComponent().getClassName());
        StubServer server = TestSupport.server();
        // Cleared just before the pager is built, so the log shows that the tapped article's page
        // is fetched and 202-1's is not.
        server.clearRequests();
        ViewArticleStreamSetActivity pager = Robolectric.buildActivity(ViewArticleStreamSetActivity.class, started).setup().get();
        waitFor(() -> String.join("\n", server.requests()).contains("202-2.html"), 20000);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.articlePager)).getCurrentItem());
        assertFalse(String.join("\n", server.requests()).contains("202-1.html"));
    }

    @Test
    public void aTargetArticleOpensOnceTheContentArrived() {
        // With an article id in the URI, the screen starts the pager by itself once the content
        // has arrived; the start-article extra carries that id.
        ViewCategoryActivity activity = start(MlnUri.create("3", "302", "302-2"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewArticleStreamSetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("302-2", started.getStringExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID));
        assertEquals(3, articleTitles(activity).size());
    }

    @Test
    public void anEmptySubcategoryShowsItsCategorysEmptyMessage() {
        // Empty subcategories of category 3 and category 2 show different messages, each the one
        // its category uses.
        ViewCategoryActivity alerts = start(MlnUri.create("3", "303"));
        String notifications = app().getString(R.string.no_notifications_available_message);
        // The whole window is searched, since the empty-state text is not one of the grid's cells.
        waitFor(() -> visibleTexts(alerts.getWindow().getDecorView()).contains(notifications), 20000);

        ViewCategoryActivity sports = start(MlnUri.create("2", "203"));
        String articles = app().getString(R.string.no_articles_available_message);
        waitFor(() -> visibleTexts(sports.getWindow().getDecorView()).contains(articles), 20000);
        assertTrue(articleTitles(sports).isEmpty());
    }

    @Test
    public void refreshesWhenTheWardenPostsNewContent() {
        ViewCategoryActivity activity = start(MlnUri.create("1", "101"));
        waitFor(() -> articleTitles(activity).size() == 3, 20000);

        // the same subcategory, now served from another feed
        Category news = new Category("1", "News", 1, ImmutableList.of(new Subcategory("101", "Local",
                Subcategory.SubcategoryType.ARTICLE, "http://localhost:8642/feeds/102.json")));
        // The open screen replaces its items with the stories from the new feed.
        app().getContentWarden().requestContent(news.getSubcategories().get(0));

        waitFor(() -> articleTitles(activity).contains("National story 1"), 20000);
        assertEquals(asList("National story 1", "National story 2", "National story 3"), articleTitles(activity));
    }

    private static ViewCategoryActivity start(MlnUri uri) {
        TestSupport.loadSettingsAndNavigation();
        Intent intent = new Intent(app(), ViewCategoryActivity.class)
                .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);
        return Robolectric.buildActivity(ViewCategoryActivity.class, intent).setup().get();
    }

    private static GridView grid(ViewCategoryActivity activity) {
        SubcategoryArticleStreamFragment fragment = (SubcategoryArticleStreamFragment) activity
                .getFragmentManager().findFragmentById(android.R.id.content);
        // Null until the fragment is attached, so callers can poll early.
        return fragment == null ? null : fragment.getRefreshableView();
    }

    /** Titles of the article cells, leaving out any ads placed between them. */
    private static List<String> articleTitles(ViewCategoryActivity activity) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(activity);
        // The loop condition yields an empty list until the grid and its adapter exist.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            StreamItem item = (StreamItem) grid.getAdapter().getItem(i);
            if (item instanceof ArticleStreamItemContainer) {
                titles.add(item.getTitle().get());
            }
        }
        return titles;
    }

    private static int positionOf(GridView grid, String guid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (guid.equals(((StreamItem) grid.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        // Fails the test with the missing guid in the message.
        throw new AssertionError("no item " + guid);
    }

    private static List<String> visibleTexts(View view) {
        // Walks depth-first and collects text only from views that are themselves VISIBLE; a
        // hidden group skips its whole subtree, but ancestors above the starting view are not
        // checked.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
