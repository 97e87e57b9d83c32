/*
 * Builds the front page as a vertical scroll of cells, one for each navigation category that has
 * subcategories, each showing that category's first subcategory. The cells are handed to a
 * ContentAwareController, which loads their content between onResume and onPause, and
 * contentUpdated rebuilds the cells whenever the warden's navigation list differs from the one
 * last drawn.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The front page's list: one cell per category with the featured stories of its first
 * subcategory.
 */
public class CategorySelectorFragment extends Fragment {
    private LinearLayout mCells;
    private ContentAwareController mController;
    /**
     * The navigation list last drawn, compared by equals so an unchanged list is not rebuilt.
     */
    private ImmutableList<Category> mCategories;

    /**
     * @param adOption the host's ad fill option; the cells hold no ads, so it is not used
     */
    public static CategorySelectorFragment create(AdNetworkFillOption adOption) {
        return new CategorySelectorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a NavigationDependentActivity; it supplies the warden and the content
        // bus.
        NavigationDependentActivity activity = (NavigationDependentActivity) getActivity();
        mController = new ContentAwareController(activity.getContentWarden(), activity.getContentBus());
        // Reset because the new view starts with no cells, so the next contentUpdated must draw
        // even an unchanged list.
        mCategories = null;
        ScrollView scroller = new ScrollView(inflater.getContext());
        mCells = new LinearLayout(inflater.getContext());
        mCells.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(mCells);
        contentUpdated();
        return scroller;
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.start();
    }

    @Override
    public void onPause() {
        mController.stop();
        super.onPause();
    }

    /** Rebuilds the cells when the warden's navigation has changed. */
    public void contentUpdated() {
        // Does nothing until onCreateView has built the container.
        if (mCells == null) {
            return;
        }
        ContentWarden warden = ((NavigationDependentActivity) getActivity()).getContentWarden();
        Optional<ImmutableList<Category>> navigation = warden.getNavigation();
        // With no navigation yet the view stays empty; an equal list keeps the existing cells and
        // controller items.
        if (!navigation.isPresent() || navigation.get().equals(mCategories)) {
            return;
        }
        mCategories = navigation.get();
        mCells.removeAllViews();
        List<FrontPageFeaturedStoriesItem> items = new ArrayList<>();
        for (Category category : mCategories) {
            if (!category.getSubcategories().isEmpty()) {
                FrontPageFeaturedStoriesItem item = new FrontPageFeaturedStoriesItem();
                item.setSubcategory(category.getSubcategories().get(0));
                mCells.addView(item.getView(getActivity()));
                items.add(item);
            }
        }
        // setItems restarts a running controller, so the new cells' content is requested at once.
        mController.setItems(items);
    }
}
