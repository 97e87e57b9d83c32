package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.View;

import com.google.common.base.Optional;

/**
 * One entry of an article stream: a converted article or an ad, shown by an ArticleStreamItemView.
 */
public interface StreamItem {

    /**
     * Identifies the content shown, so a recycled view only redraws when it changes.
     */
    String getId();

    Optional<String> getTitle();

    Optional<String> getBorderMessage();

    Optional<String> getImageUrl();

    Optional<String> getDescription();

    /**
     * Called when the item's cell at the given stream position is tapped.
     */
    void onClicked(View view, String catId, String subcatId, int position);
}
