package com.obdaro.android.mln.articles.web;

import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Subcategory;

/** One article page of the pager, as the hosting ArticlePageManager sees it. */
public interface ArticlePage {

    void setContent(Subcategory subcategory, VersionedSubcategoryContent content);

    void setFontSizeIndex(int index);

    /** Returns true when the page consumed the back press. */
    boolean shouldOverrideBackPressed();

    void reloadContent();

    void setArticleId(String articleId);

    String getArticleId();
}
