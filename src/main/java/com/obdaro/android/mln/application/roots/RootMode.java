/*
 * Builds a back stack with TaskStackBuilder and starts it. The subclass's root screen goes first,
 * and screens chosen from the MlnUri's parts go above it, so Back from the deepest screen walks
 * down to the root.
 */
package com.obdaro.android.mln.application.roots;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.base.Optional;

/**
 * How the app is rooted: the screen at the bottom of every stack it launches.
 */
public abstract class RootMode {

    /** Starts the stack root, then the URI's category, then its article when the URI carries them. */
    public void launchStackForUri(Context context, MlnUri uri) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(createRootIntent(context));
        // Without a category id nothing is added above the root, and any subcategory or article
        // guid in the URI is ignored.
        if (uri.getCategoryId().isPresent()) {
            stackBuilder.addNextIntent(createCategoryIntent(context, uri));
            Optional<String> oArticleGuid = uri.getArticleGuid();
            // The article screen needs both a subcategory id and an article guid; a URI with a
            // category and a guid but no subcategory stops at the category viewer.
            if (uri.getSubcategoryId().isPresent() && oArticleGuid.isPresent()) {
                Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
                articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
                articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, oArticleGuid.get());
                stackBuilder.addNextIntent(articleIntent);
            }
        }
        // All collected intents start together, with the last added on top.
        stackBuilder.startActivities();
    }

    abstract Intent createRootIntent(Context context);

    /**
     * Package-private and static so subclasses such as CategoryRootMode can build their root from
     * it as well.
     */
    static Intent createCategoryIntent(Context context, MlnUri uri) {
        Intent catIntent = new Intent(context, ViewCategoryActivity.class);
        catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);
        return catIntent;
    }
}
