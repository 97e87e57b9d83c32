/*
 * Builds the session's navigation and content events. Each one is stamped with mSession's id and
 * with the clock reading taken when the event is made. Category and subcategory opens become typed
 * MLN events, article-set opens and swipes become general category/action/label events, and
 * article views and media plays both go through createContentEvent. That method fills in
 * placeholder ids and names when there is no category or subcategory.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.MoreObjects;

/**
 * Makes the events of one session, stamped with its id and clock.
 */
public class MLNEventFactory {
    /** Id and name used for content shown outside any category (e.g. a video by direct URL). */
    private static final String UNKNOWN_ID = "0";
    private static final String UNKNOWN_NAME = "Unknown";
    /**
     * Supplies both the session id and the clock for every event; the factory keeps no other
     * state.
     */
    private final MLNSession mSession;

    public MLNEventFactory(MLNSession session) {
        mSession = session;
    }

    private long now() {
        // Read on each call, so events made one after another carry their own creation times.
        return mSession.getClock().timestamp();
    }

    public MLNEvent createCategoryEvent(Category category) {
        return new OpenCategoryEvent(category.getId(), category.getName(),
                mSession.getSessionId(), now());
    }

    public MLNEvent createSubcategoryEvent(Subcategory subcategory) {
        Category category = subcategory.getParent();
        // The category id and name come from the subcategory's parent, so the caller passes only
        // the subcategory.
        return new OpenSubcategoryEvent(category.getId(), category.getName(), subcategory.getId(),
                subcategory.getName(), mSession.getSessionId(), now());
    }

    public Event createArticleSetOpenEvent(String categoryName, String subcategoryName) {
        // The label skips null parts, so a null subcategoryName leaves just the category name.
        return GeneralRecordableEvent.create(now(), "Navigation", "Article Set Opened",
                MLNEventUtils.buildDescription(categoryName, subcategoryName, null));
    }

    public Event createSwipeArticleEvent() {
        // A swipe carries no label.
        return GeneralRecordableEvent.create(now(), "Navigation", "Article Swiped", null);
    }

    public MLNEvent createArticleViewedEvent(Category category, Subcategory subcategory,
                                             Article article) {
        // Uses the article's link, or its guid when the link is null.
        return createContentEvent(ContentEvent.ACTION_ARTICLE_VIEWED, category, subcategory,
                MoreObjects.firstNonNull(article.getLink(), article.getGuid()));
    }

    /**
     * The title is the content link of the event; article is null for a video played by URL.
     */
    public MLNEvent createMediaPlayedEvent(Category category, Subcategory subcategory,
                                           Article article, String title) {
        // The article is not used; only category, subcategory and title reach the event.
        return createContentEvent(ContentEvent.ACTION_MEDIA_PLAYED, category, subcategory, title);
    }

    private MLNEvent createContentEvent(String action, Category category, Subcategory subcategory,
                                        String link) {
        // Each null category or subcategory gets the id "0" and the name "Unknown" separately. A
        // null subcategory with a real category keeps the category's own values.
        return new ContentEvent(action,
                null == category ? UNKNOWN_ID : category.getId(),
                null == category ? UNKNOWN_NAME : category.getName(),
                null == subcategory ? UNKNOWN_ID : subcategory.getId(),
                null == subcategory ? UNKNOWN_NAME : subcategory.getName(),
                link, mSession.getSessionId(), now());
    }
}
