/*
 * Turns a page's open request into an Intent that the caller passes on to handleIntent to start.
 * The video type opens the media viewer positioned at the given article, the link type opens the
 * in-app browser on the url, and anything else yields absent.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/** The page asks to open the article's video ("video") or a link ("link" with its url). */
public class OpenSignal {

    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_LINK = "link";
    private final String mType;
    private final String mUrl;

    public OpenSignal(String type, String url) {
        mType = type;
        mUrl = url;
    }

    /** The screen that opens the target, or absent when the signal names nothing to open. */
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article,
                                      ImmutableList<Article> articles) {
        // A video request for an article without video falls through to the link check, and since
        // its type is not link it returns absent.
        if (TYPE_VIDEO.equals(mType) && article.hasVideoMedia()) {
            Intent intent = new Intent(context, MediaViewerActivity.class);
            // The subcategory must have a parent, because its parent's id is the first part of the
            // target URI.
            MlnUri uri = MlnUri.create(subcategory.getParent().getId(), subcategory.getId(), article.getGuid());
            intent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
            intent.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getGuid());
            // The position is -1 when the article is not in the list.
            intent.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, articles.indexOf(article));
            return Optional.of(intent);
        }
        // A link with a null url opens nothing.
        if (TYPE_LINK.equals(mType) && mUrl != null) {
            return Optional.of(new Intent(context, WebBrowserActivity.class).setData(Uri.parse(mUrl)));
        }
        return Optional.absent();
    }

    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
