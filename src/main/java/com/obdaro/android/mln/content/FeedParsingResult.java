/*
 * Carries the outcome of parsing one subcategory feed: the lead image and description plus an
 * immutable list of its articles, or the shared ERROR_RESULT, whose error flag is set, whose lead
 * fields are null and whose article list is empty. Callers check hadError first, then use the has
 * checks before reading the lead fields.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The articles and lead image/description parsed from one subcategory feed; ERROR_RESULT marks a
 * failed parse.
 */
public class FeedParsingResult {
    public static final FeedParsingResult ERROR_RESULT = new FeedParsingResult(null, null, null, true);

    private final String mFirstImage;
    private final String mFirstDescription;
    private final ImmutableList<Article> mArticles;
    private final boolean mError;

    public FeedParsingResult(String firstImage, String firstDescription, List<Article> articles) {
        this(firstImage, firstDescription, articles, false);
    }

    private FeedParsingResult(String firstImage, String firstDescription, List<Article> articles, boolean error) {
        mFirstImage = firstImage;
        mFirstDescription = firstDescription;
        // A null list becomes empty, so getArticles never returns null; copyOf rejects null
        // elements, and later changes to the caller's list do not show here.
        mArticles = articles == null ? ImmutableList.<Article>of() : ImmutableList.copyOf(articles);
        mError = error;
    }

    public boolean hadError() {
        return mError;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    /**
     * Both null and "" count as no image.
     */
    public boolean hasFirstImage() {
        return !Strings.isNullOrEmpty(mFirstImage);
    }

    public String getFirstImage() {
        return mFirstImage;
    }

    public boolean hasFirstDescription() {
        return !Strings.isNullOrEmpty(mFirstDescription);
    }

    public String getFirstDescription() {
        return mFirstDescription;
    }
}
