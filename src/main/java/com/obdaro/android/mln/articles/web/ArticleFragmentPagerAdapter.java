/*
 * Adapts a ViewPager to android.app fragments and batches adds and removes into one
 * FragmentTransaction per pager update: instantiateItem and destroyItem open it through
 * transaction(), and finishUpdate commits and runs it. mFragments maps each guid to its live page
 * so getItem can reuse it. After swapArticles, getItemPosition finds each page's new index by
 * guid, returning POSITION_NONE for articles that left the list. setPrimaryItem keeps the menu and
 * visible hint off every page until the start page is reported.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages of android.app fragments, one WebViewArticlePageFragment per article, keyed by the
 * article's guid. A page leaving the pager is removed, so its WebView goes back to the bin.
 */
public class ArticleFragmentPagerAdapter extends PagerAdapter {

    private static final String TAG_PREFIX = "article:";
    private final FragmentManager mFragmentManager;
    /**
     * Guid to the page now instantiated; destroyItem drops entries by value.
     */
    private final Map<String, Fragment> mFragments = new HashMap<>();
    private ImmutableList<Article> mArticles;
    private FragmentTransaction mTransaction = null;
    private Fragment mPrimaryItem = null;
    /** The position the pager opens at; no other page is shown to the user before it. -1 once shown. */
    private int mStartIndex;

    public ArticleFragmentPagerAdapter(FragmentManager fragmentManager, Context context, Category category,
                                       Subcategory subcategory, ImmutableList<Article> articles, int currentIndex) {
        mFragmentManager = fragmentManager;
        mArticles = articles;
        mStartIndex = currentIndex;
    }

    public void swapArticles(List<Article> articles) {
        // copyOf keeps later changes to the caller's list out of the adapter; notifyDataSetChanged
        // makes the pager ask getItemPosition about each page.
        mArticles = ImmutableList.copyOf(articles);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    /** The page of the article at this position: the one showing, a restored one, or a new one. */
    public Fragment getItem(int position) {
        String guid = mArticles.get(position).getGuid();
        Fragment fragment = mFragments.get(guid);
        if (fragment == null) {
            // A fragment left in the FragmentManager, for example one restored with the activity,
            // is found by its tag before a new one is made.
            fragment = mFragmentManager.findFragmentByTag(TAG_PREFIX + guid);
        }
        if (fragment == null) {
            fragment = new WebViewArticlePageFragment();
            Bundle args = new Bundle();
            args.putString(WebViewArticlePageFragment.ARG_ARTICLE_ID, guid);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        String guid = mArticles.get(position).getGuid();
        mFragments.put(guid, fragment);
        // A reused fragment is already added, so it is not added a second time.
        if (!fragment.isAdded()) {
            transaction().add(container.getId(), fragment, TAG_PREFIX + guid);
        }
        // Pages other than the primary start with menu and visible hint off; setPrimaryItem turns
        // them on for the current page.
        if (fragment != mPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        mFragments.values().remove(fragment);
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Before the start page is reported, calls for other positions are ignored. With
        // mStartIndex 5, a call for position 0 returns here, and a call for 5 sets it to -1, after
        // which every call is handled.
        if (mStartIndex >= 0 && position != mStartIndex) {
            return;
        }
        mStartIndex = -1;
        if (fragment != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setMenuVisibility(false);
                mPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after state is saved, and
            // executePendingTransactions applies it at once so the fragments' views exist when the
            // pager calls isViewFromObject.
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reads the guid set in getItem and scans the list, so each call costs one pass over the
        // articles.
        String guid = ((Fragment) object).getArguments().getString(WebViewArticlePageFragment.ARG_ARTICLE_ID);
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getGuid().equals(guid)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view, which the transaction adds to the container.
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction transaction() {
        // Opened lazily, so an update with no adds or removes leaves finishUpdate nothing to
        // commit.
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
