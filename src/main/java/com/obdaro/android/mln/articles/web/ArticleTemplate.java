package com.obdaro.android.mln.articles.web;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.tools.data.DataUtils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The two HTML templates a page is drawn from (settings 100123 for articles, 100111 for streams),
 * fetched once per process. Filling puts the article's JSON, the font-size index, the test-mode
 * flag and the link id in place of their placeholders; the template's script draws the article.
 */
public class ArticleTemplate {

    private static ArticleTemplate sInstance = null;
    private final String mArticleTemplate;
    private final String mStreamTemplate;

    private ArticleTemplate(String articleTemplate, String streamTemplate) {
        mArticleTemplate = articleTemplate;
        mStreamTemplate = streamTemplate;
    }

    /** Blocks on the first call while the templates are fetched; call it off the main thread. */
    public static synchronized ArticleTemplate getInstance(Activity activity) throws IOException {
        if (sInstance == null) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
            sInstance = new ArticleTemplate(fetch(prefs.getString("100123", null)),
                    fetch(prefs.getString("100111", null)));
        }
        return sInstance;
    }

    private static String fetch(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    public String getDisplayableContentForArticle(Article article, int fontSizeIndex, boolean testMode, String linkId) {
        return fill(mArticleTemplate, article, fontSizeIndex, testMode, linkId);
    }

    public String getDisplayableContentForArticleStream(Article article, int fontSizeIndex, boolean testMode, String linkId) {
        return fill(mStreamTemplate, article, fontSizeIndex, testMode, linkId);
    }

    private static String fill(String template, Article article, int fontSizeIndex, boolean testMode, String linkId) {
        // "</" is escaped so the JSON cannot close the script element it sits in.
        return template.replace("_FONT_SIZE_INDEX_", Integer.toString(fontSizeIndex))
                .replace("_TEST_MODE_", Boolean.toString(testMode))
                .replace("_LINK_ID_", DataUtils.gson().toJson(linkId))
                .replace("_ARTICLE_JSON_", article.getRawJson().replace("</", "<\\/"));
    }
}
