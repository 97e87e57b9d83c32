/*
 * Wraps an Article as a StreamItem. Each optional text turns an empty or null string into absent
 * through emptyToNull, so a view treats "" and null alike. A click opens
 * ViewArticleStreamSetActivity on the whole subcategory, starting at this article's guid.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A stream item that holds one article; tapping it opens the article pager at that article.
 */
public class ArticleStreamItemContainer implements StreamItem {
    private final Article mArticle;

    private ArticleStreamItemContainer(Article article) {
        mArticle = article;
    }

    /**
     * One stream item per article, in the articles' order.
     */
    public static List<StreamItem> convertArticles(Context context, String catId, String subcatId,
            List<Article> articles) {
        // The builder throws on a null element, so articles must not contain null; the result is
        // immutable.
        final ImmutableList.Builder<StreamItem> result = ImmutableList.builder();
        for (Article article : articles) {
            result.add(new ArticleStreamItemContainer(article));
        }
        return result.build();
    }

    @Override
    public String getId() {
        // The guid doubles as the id, so two articles with the same guid count as the same content
        // to a recycled view.
        return mArticle.getGuid();
    }

    @Override
    public Optional<String> getTitle() {
        // For example, a title of "" gives absent, just as null does.
        return Optional.fromNullable(Strings.emptyToNull(mArticle.getTitle()));
    }

    @Override
    public Optional<String> getBorderMessage() {
        // Article items never show a border message.
        return Optional.absent();
    }

    @Override
    public Optional<String> getImageUrl() {
        return Optional.fromNullable(Strings.emptyToNull(mArticle.getThumbnailImage()));
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.fromNullable(Strings.emptyToNull(mArticle.getContentWithoutHTML()));
    }

    @Override
    public void onClicked(View view, String catId, String subcatId, int position) {
        final Context context = view.getContext();
        final Intent i = new Intent(context, ViewArticleStreamSetActivity.class);
        // The URI names only the category and subcategory; the article to start at travels
        // separately, as EXTRA_START_ARTICLE_ID.
        i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(catId, subcatId));
        i.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, mArticle.getGuid());
        context.startActivity(i);
    }
}
