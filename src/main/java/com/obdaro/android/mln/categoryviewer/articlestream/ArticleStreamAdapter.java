/*
 * Keeps an immutable copy of the items, so changes to the caller's list show only after update and
 * a notify. Each row is an inflated ArticleStreamBaseView that binds its item through setItem.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Adapts the stream items of one subcategory to ArticleStreamItemViews.
 */
public class ArticleStreamAdapter extends BaseAdapter {
    private List<StreamItem> mItems;

    public ArticleStreamAdapter(Subcategory subcategory, List<StreamItem> items) {
        // ImmutableList.copyOf throws on null elements, so the list must not hold null items.
        mItems = ImmutableList.copyOf(items);
    }

    /**
     * Replaces the items; the caller notifies the change.
     */
    public void update(List<StreamItem> items) {
        mItems = ImmutableList.copyOf(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public StreamItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same item gets a new id whenever items shift or the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row can be reused as is, because every row inflates the same layout; the cast
        // requires that layout's root to be an ArticleStreamBaseView.
        ArticleStreamBaseView view = (ArticleStreamBaseView) convertView;
        if (view == null) {
            view = (ArticleStreamBaseView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.categoryviewer_article_stream_item, parent, false);
        }
        view.setItem(getItem(position));
        return view;
    }
}
