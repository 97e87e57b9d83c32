package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Helpers for lists of articles.
 */
public class Articles {

    private Articles() {
    }

    /**
     * The first article whose guid equals the given one, or absent.
     */
    public static Optional<Article> getArticle(String guid, List<Article> articles) {
        for (Article article : articles) {
            if (guid.equals(article.getGuid())) {
                return Optional.of(article);
            }
        }
        return Optional.absent();
    }
}
