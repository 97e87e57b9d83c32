package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Base of the views in an article stream. Subclasses place their children while measuring by
 * setting each child's LayoutParams position; onLayout puts the children there.
 */
public abstract class ArticleStreamBaseView extends ViewGroup {

    /**
     * Colours shown in place of an image until it is loaded.
     */
    protected static final int[] STUB_COLORS = {
            R.color.stream_stub_color_1, R.color.stream_stub_color_2, R.color.stream_stub_color_3};

    protected static final DisplayImageOptions DEFAULT_DISPLAY_OPTS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    protected static final DisplayImageOptions MEM_ONLY_DISPLAY_OPTS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).build();

    public ArticleStreamBaseView(Context context) {
        super(context);
    }

    public ArticleStreamBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleStreamBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getStubImageId() {
        return STUB_COLORS[0];
    }

    /**
     * Looks up the child views once the view is inflated.
     */
    protected abstract void findChildViews();

    /**
     * Shows the given item; subclasses bind it to their children. The base has nothing to bind.
     */
    public void setItem(StreamItem item) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams params = (LayoutParams) child.getLayoutParams();
                child.layout(params.x, params.y, params.x + child.getMeasuredWidth(),
                        params.y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Layout parameters holding the pixel position a child was placed at during measuring.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int x;
        private int y;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
