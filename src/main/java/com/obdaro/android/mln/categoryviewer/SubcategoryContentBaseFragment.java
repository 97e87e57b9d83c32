package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.os.Bundle;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * Base of the fragments that show the content of one subcategory, named by the fragment's
 * arguments. The hosting activity is a NavigationDependentActivity.
 */
public abstract class SubcategoryContentBaseFragment extends Fragment {
    private static final String ARG_CATEGORY_ID = SubcategoryContentBaseFragment.class.getName() + ".CATEGORY_ID";
    private static final String ARG_SUBCATEGORY_ID = SubcategoryContentBaseFragment.class.getName() + ".SUBCATEGORY_ID";

    public static Bundle createArguments(String catId, String subcatId) {
        final Bundle args = new Bundle();
        args.putString(ARG_CATEGORY_ID, catId);
        args.putString(ARG_SUBCATEGORY_ID, subcatId);
        return args;
    }

    public String getCategoryId() {
        return getArguments().getString(ARG_CATEGORY_ID);
    }

    public String getSubcategoryId() {
        return getArguments().getString(ARG_SUBCATEGORY_ID);
    }

    /**
     * The category from the current navigation, or null when the navigation does not hold it.
     */
    public Category getCategory() {
        return getContentWarden().getCategory(getCategoryId()).orNull();
    }

    /**
     * The subcategory from the current navigation, or null when the navigation does not hold it.
     */
    public Subcategory getSubcategory() {
        return getContentWarden().getSubcategory(getCategoryId(), getSubcategoryId()).orNull();
    }

    /**
     * The newest loaded content of the subcategory, or the empty content before any has loaded.
     */
    public VersionedSubcategoryContent getCurrentContent() {
        return getContentWarden().getContent(getCategoryId(), getSubcategoryId())
                .or(VersionedSubcategoryContent.EMPTY_CONTENT);
    }

    public boolean isVisibleToUser() {
        return getUserVisibleHint();
    }

    public ListeningExecutorService getApplicationExecutor() {
        return getNavigationActivity().getApplicationExecutor();
    }

    public AdNetworkFillOption getAdNetworkFillOption() {
        return getNavigationActivity().getAdNetworkFillOption();
    }

    /**
     * The message shown while the subcategory has no articles.
     */
    public String getEmptyContentMessage() {
        return getString(R.string.no_articles_available_message);
    }

    protected abstract String getLoggingTag();

    protected abstract Subcategory.SubcategoryType getSubcatType();

    protected ContentWarden getContentWarden() {
        return getNavigationActivity().getContentWarden();
    }

    protected NavigationDependentActivity getNavigationActivity() {
        return (NavigationDependentActivity) getActivity();
    }
}
