/*
 * Shows one front page cell: a heading, up to three tappable story titles, and one image that
 * steps through the stories that have thumbnails. The views are looked up after inflation, so
 * setSubcategory, setArticles and refreshImage need onFinishInflate to have run first. setArticles
 * keeps the whole list for the image rotation, builds title rows for only the first few, and
 * resets the rotation so the first story with a thumbnail shows. Each later refreshImage call
 * moves on to the next such story and wraps around.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Front page cell: the category's name, a rotating image from its featured stories, and the
 * stories' titles, each of which opens its article.
 */
public class FrontPageFeaturedStoriesView extends LinearLayout {
    /**
     * Caps the title rows only; articles past this count can still supply the rotating image.
     */
    private static final int MAX_STORIES = 3;

    /** Told when one of the cell's stories is tapped. */
    public interface OnArticleClickListener {
        void onArticleClick(View view, Article article);
    }

    private TextView mTitle;
    private ImageView mImage;
    private LinearLayout mStories;
    private ImmutableList<Article> mArticles = ImmutableList.of();
    private OnArticleClickListener mArticleClickListener;
    /**
     * Index into mArticles of the image on show; -1 means none yet, so the next search starts at
     * index 0.
     */
    private int mImageIndex = -1;
    /**
     * Read once from resources and used as top and bottom padding on every story row.
     */
    private final int mStoryPadding;

    public FrontPageFeaturedStoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStoryPadding = getResources().getDimensionPixelSize(R.dimen.frontpage_story_padding);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.cell_title);
        mImage = (ImageView) findViewById(R.id.cell_image);
        mStories = (LinearLayout) findViewById(R.id.cell_stories);
    }

    public void setSubcategory(Subcategory subcategory) {
        // The heading is the parent category's name, not the subcategory's own.
        mTitle.setText(subcategory.getParent().getName());
    }

    public void setArticleClickListener(OnArticleClickListener listener) {
        mArticleClickListener = listener;
    }

    public void setArticles(ImmutableList<Article> articles) {
        mArticles = articles;
        mStories.removeAllViews();
        // Math.min keeps subList in range when fewer than three articles are given; an empty list
        // adds no rows.
        for (final Article article : articles.subList(0, Math.min(MAX_STORIES, articles.size()))) {
            TextView story = new TextView(getContext());
            story.setPadding(0, mStoryPadding, 0, mStoryPadding);
            story.setText(article.getTitle());
            story.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the tap happens, so one set after setArticles
                    // still gets the taps.
                    if (mArticleClickListener != null) {
                        mArticleClickListener.onArticleClick(v, article);
                    }
                }
            });
            mStories.addView(story);
        }
        // Resetting makes the new list's search begin at its first article rather than at an index
        // left over from the old list.
        mImageIndex = -1;
        refreshImage();
    }

    /** Shows the image of the next story that has one. */
    public void refreshImage() {
        // Tries each article once, starting after the current one and wrapping. With three
        // articles and mImageIndex 1, it checks 2, then 0, then 1. If only the current article has
        // a thumbnail, the same image is shown again.
        for (int i = 1; i <= mArticles.size(); i++) {
            int index = (mImageIndex + i) % mArticles.size();
            String url = mArticles.get(index).getThumbnailImage();
            if (!Strings.isNullOrEmpty(url)) {
                mImageIndex = index;
                mImage.setVisibility(VISIBLE);
                // The image loader is set up on the pool at start; a later tick shows the image.
                if (ImageLoader.getInstance().isInited()) {
                    ImageLoader.getInstance().displayImage(url, mImage);
                }
                return;
            }
        }
        // Reached when no article has a thumbnail, including an empty list, so the image takes no
        // space.
        mImage.setVisibility(GONE);
    }
}
