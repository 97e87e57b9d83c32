/*
 * Keeps the target URI, the resolved Category and Subcategory and a once-only flag, and routes
 * content events from the bus through processContentEvent to the subclass hooks. The subscriber is
 * registered in onCreate and removed in onDestroy. The content request waits for
 * onNavigationAvailable, after the warden has the navigation needed to resolve the ids. Subclasses
 * read state through getContent, getCategory and getSubcategory, and use getShareIntent and
 * fireArticleMetric for sharing and metrics.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.bus.content.SubcategoryContentEvent;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Optional;
import com.squareup.otto.Subscribe;

/**
 * Base of the screens that show the articles of one subcategory, named by the MlnUri in
 * EXTRA_TARGET_URI. Once navigation is available it requests that subcategory's content and turns
 * the warden's content events into the onFirst/onSubcategoryContent callbacks; when the intent
 * names no subcategory, onSubcategoryContentUnchanged is called once instead.
 */
public abstract class ArticleViewBaseActivity extends NavigationDependentActivity
        implements AdagogoStreamAdSupplier.AdTarget {

    /**
     * Prefixed with the class name so they do not clash with other extras; RootMode puts an MlnUri
     * and an article guid under them.
     */
    public static final String EXTRA_TARGET_URI = ArticleViewBaseActivity.class.getName() + ":EXTRA_TARGET_URI";
    public static final String EXTRA_START_ARTICLE_ID = ArticleViewBaseActivity.class.getName() + ":EXTRA_START_ARTICLE_ID";

    /**
     * Built from two nulls so that an intent without EXTRA_TARGET_URI still leaves a non-null URI
     * for getCategoryId and getSubcategoryId to read.
     */
    private MlnUri mTargetUri = MlnUri.create(null, null);
    private Category mCategory;
    private Subcategory mSubcategory;
    /**
     * Guards onFirstSubcategoryContentUpdate so it runs at most once per activity instance.
     */
    private boolean mHadFirstUpdate = false;

    /** otto finds subscribers on the registered object's own class only, so events come through this. */
    private final Object mContentSubscriber = new Object() {
        @Subscribe
        public void onSubcategoryContentEvent(SubcategoryContentEvent event) {
            processContentEvent(event);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
        if (uri != null) {
            mTargetUri = uri;
        }
        // Registered here, not in onResume, so content events keep arriving while the activity is
        // paused; onDestroy unregisters it.
        getContentBus().register(mContentSubscriber);
    }

    @Override
    protected void onDestroy() {
        getContentBus().unregister(mContentSubscriber);
        super.onDestroy();
    }

    @Override
    protected void onNavigationAvailable() {
        super.onNavigationAvailable();
        String categoryId = getCategoryId();
        String subcategoryId = getSubcategoryId();
        // Either lookup may find nothing; orNull then leaves the field null, and
        // processContentEvent ignores every event while mSubcategory is null.
        mCategory = getContentWarden().getCategory(categoryId).orNull();
        mSubcategory = getContentWarden().getSubcategory(categoryId, subcategoryId).orNull();
        if (mSubcategory != null) {
            // Content the warden already holds is delivered at once, before the request, so the
            // screen can fill without waiting for an event.
            if (!getContent().isEmpty()) {
                deliverFirstUpdate();
            }
            getContentWarden().requestContent(mSubcategory);
        } else if (subcategoryId == null) {
            onSubcategoryContentUnchanged();
        }
    }

    private void processContentEvent(SubcategoryContentEvent event) {
        // Both the subcategory id and its parent's category id must match, so a subcategory with
        // the same id under another category is ignored.
        if (mSubcategory == null || !mSubcategory.getId().equals(event.getSubcategoryId())
                || !mSubcategory.getParent().getId().equals(event.getCategoryId())) {
            return;
        }
        SubcategoryContentEvent.Kind kind = event.getKind();
        // deliverFirstUpdate runs before the kind's hook, so the first-content call always comes
        // before the first updated or unchanged call. Any other kind gets no callback.
        if (SubcategoryContentEvent.Kind.UPDATED == kind) {
            deliverFirstUpdate();
            onSubcategoryContentUpdated();
        } else if (SubcategoryContentEvent.Kind.UNCHANGED == kind) {
            deliverFirstUpdate();
            onSubcategoryContentUnchanged();
        }
    }

    private void deliverFirstUpdate() {
        // Empty content does not count, so an UNCHANGED event with nothing loaded leaves the first
        // update pending.
        if (!mHadFirstUpdate && !getContent().isEmpty()) {
            mHadFirstUpdate = true;
            onFirstSubcategoryContentUpdate();
        }
    }

    /** Called once, when the subcategory's content is first at hand. */
    protected void onFirstSubcategoryContentUpdate() {
    }

    public void onSubcategoryContentUpdated() {
    }

    public void onSubcategoryContentUnchanged() {
    }

    /** The newest loaded content of the target subcategory, or the empty content. */
    public VersionedSubcategoryContent getContent() {
        Optional<VersionedSubcategoryContent> content = getContentWarden().getContent(getCategoryId(), getSubcategoryId());
        // Falls back to EMPTY_CONTENT, so callers never get null and can test isEmpty directly.
        return content.or(VersionedSubcategoryContent.EMPTY_CONTENT);
    }

    public Category getCategory() {
        return mCategory;
    }

    public Subcategory getSubcategory() {
        return mSubcategory;
    }

    @Override
    public String getCategoryId() {
        return mTargetUri.getCategoryId().orNull();
    }

    @Override
    public String getSubcategoryId() {
        return mTargetUri.getSubcategoryId().orNull();
    }

    @Override
    public String getCategoryName() {
        // Null until onNavigationAvailable has resolved the category, and still null if the lookup
        // found none.
        return mCategory == null ? null : mCategory.getName();
    }

    @Override
    public String getSubcategoryName() {
        return mSubcategory == null ? null : mSubcategory.getName();
    }

    public Intent getShareIntent(Article article) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.getShareTitle());
        intent.putExtra(Intent.EXTRA_TEXT, article.getShareLink());
        // The chooser lets the user pick the target app each time.
        return Intent.createChooser(intent, getString(R.string.share));
    }

    public void fireArticleMetric(Article article) {
        MLNSession session = getSession();
        // The category and subcategory passed may be null if they were not resolved.
        session.recordEvent(session.getEventFactory().createArticleViewedEvent(
                getCategory(), getSubcategory(), article));
    }
}
