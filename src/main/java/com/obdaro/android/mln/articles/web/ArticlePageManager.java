package com.obdaro.android.mln.articles.web;

/** The activity that hands content and font changes to the pages that register with it. */
public interface ArticlePageManager {

    void registerArticlePage(ArticlePage page);

    void unregisterArticlePage(ArticlePage page);
}
