/*
 * onCreate reads the target MlnUri from the intent. onNavigationAvailable, called through the
 * NavigationDependentActivity base, then resolves the category and subcategory through the
 * ContentWarden. When both resolve, it sets the title, adds the stream fragment unless one exists,
 * records a subcategory event and readies ads; otherwise the activity finishes. mTargetUri must be
 * set in onCreate before navigation arrives.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

/**
 * Shows one subcategory of a category as an article stream. The target MlnUri names the category,
 * optionally the subcategory (the category's first otherwise) and an article to open once the
 * content has arrived.
 */
public class ViewCategoryActivity extends NavigationDependentActivity {
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * Holds a serializable MlnUri; callers must set it, because onNavigationAvailable uses
     * mTargetUri without a null check.
     */
    public static final String EXTRA_TARGET_URI = ViewCategoryActivity.class.getName() + ".EXTRA_TARGET_URI";

    private MlnUri mTargetUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTargetUri = (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onNavigationAvailable() {
        // An expiring session skips everything, including finish, so the activity stays open and
        // no fragment is added.
        if (isExpiring()) {
            Log.d(TAG, "onNavigationAvailable: Expiring session so skipping the category");
            return;
        }
        // Each lookup returns an Optional, and orNull turns a category the navigation lacks into
        // null.
        final Category category = getContentWarden().getCategory(mTargetUri.getCategoryId().orNull()).orNull();
        Subcategory subcategory = null;
        if (category != null) {
            final Optional<String> oSubcatId = mTargetUri.getSubcategoryId();
            // A named subcategory must exist under this category. Without a name, the first
            // subcategory is taken, and a category with no subcategories gives null. For example,
            // a URI naming only "news" opens the first subcategory of "news".
            subcategory = oSubcatId.isPresent()
                    ? getContentWarden().getSubcategory(category.getId(), oSubcatId.get()).orNull()
                    : Iterables.getFirst(category.getSubcategories(), null);
        }
        // A target the navigation no longer holds leaves nothing to show.
        if (subcategory == null) {
            Log.d(TAG, "Nothing to show for " + mTargetUri.getCategoryId() + " : " + mTargetUri.getSubcategoryId());
            finish();
            return;
        }
        // Category cannot be null here, because subcategory is only set inside the category
        // branch.
        getActionBar().setTitle(category.getName());

        // A recreated activity gets its fragment back from the fragment manager.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            final SubcategoryArticleStreamFragment fragment = SubcategoryArticleStreamFragment
                    .newInstance(category.getId(), subcategory.getId());
            // Gets a null guid when the URI names no article.
            fragment.openToArticle(mTargetUri.getArticleGuid().orNull());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }

        // Recorded on every navigation-available call, including after recreation, when no new
        // fragment is added.
        final MLNSession session = getSession();
        session.recordEvent(session.getEventFactory().createSubcategoryEvent(subcategory));
        preparedForAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
