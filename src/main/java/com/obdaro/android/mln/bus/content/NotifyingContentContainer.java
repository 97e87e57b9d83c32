/*
 * Each container filters bus events by its own category and subcategory ids. Content events for
 * other subcategories are ignored, while every navigation event gets exactly one answer from the
 * delegate. The last UPDATED or UNCHANGED content is kept for getContent. Its checksum, compared
 * with the incoming content, chooses between the updated and unchanged callbacks.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.squareup.otto.Subscribe;

/**
 * Holds the latest content of one subcategory and turns the content bus events for it into calls
 * on its {@link ContentDelegate}. Its owner registers it on the content bus (main thread).
 */
public class NotifyingContentContainer {

    /**
     * Told about the content and navigation of one subcategory; called on the main thread.
     */
    public interface ContentDelegate {
        void onSubcategoryContentUpdateStart();

        void onSubcategoryContentUpdated();

        void onSubcategoryContentUpdateFinish();

        void onSubcategoryContentUnchanged();

        void onSubcategoryContentUpdateFailed();

        void onNavigationPresent();

        void onNavigationNoLongerValid();
    }

    private final String mCategoryId;
    private final String mSubcategoryId;
    private final ContentDelegate mDelegate;
    /**
     * Starting from the empty content makes the first arriving content count as new, unless its
     * checksum equals the empty content's.
     */
    private VersionedSubcategoryContent mContent = VersionedSubcategoryContent.EMPTY_CONTENT;

    public NotifyingContentContainer(String categoryId, String subcategoryId, ContentDelegate delegate) {
        // Nulls are rejected here because both handlers call equals on these ids.
        mCategoryId = Preconditions.checkNotNull(categoryId);
        mSubcategoryId = Preconditions.checkNotNull(subcategoryId);
        mDelegate = Preconditions.checkNotNull(delegate);
    }

    public VersionedSubcategoryContent getContent() {
        return mContent;
    }

    @Subscribe
    public void onSubcategoryContentEvent(SubcategoryContentEvent event) {
        // Events for another pair of ids return without reaching the delegate.
        if (!mCategoryId.equals(event.getCategoryId()) || !mSubcategoryId.equals(event.getSubcategoryId())) {
            return;
        }
        switch (event.getKind()) {
            case UPDATE_STARTED:
                mDelegate.onSubcategoryContentUpdateStart();
                break;
            case UPDATED:
            case UNCHANGED:
                // UPDATED and UNCHANGED events must carry content; Optional.get throws on an
                // absent one.
                VersionedSubcategoryContent content = event.getContent().get();
                // Unchanged on the server can still be new to this container.
                boolean isNew = !content.getChecksum().equals(mContent.getChecksum());
                // Stored before the delegate is told, so a delegate that reads getContent already
                // sees the new content.
                mContent = content;
                if (isNew) {
                    mDelegate.onSubcategoryContentUpdated();
                } else {
                    mDelegate.onSubcategoryContentUnchanged();
                }
                break;
            // A failure leaves mContent as it was, so the last loaded content stays available.
            case FAILED:
                mDelegate.onSubcategoryContentUpdateFailed();
                break;
            case UPDATE_FINISHED:
                mDelegate.onSubcategoryContentUpdateFinish();
                break;
        }
    }

    @Subscribe
    public void onNavigationEvent(NavigationEvent event) {
        // A category with a matching id but without the subcategory does not end the search. For
        // example, for a/y, a category "a" holding "x" and "y" gives onNavigationPresent, while
        // a/z, or an empty category list, gives onNavigationNoLongerValid.
        for (Category category : event.getCategories()) {
            if (mCategoryId.equals(category.getId())) {
                for (Subcategory subcategory : category.getSubcategories()) {
                    if (mSubcategoryId.equals(subcategory.getId())) {
                        mDelegate.onNavigationPresent();
                        return;
                    }
                }
            }
        }
        mDelegate.onNavigationNoLongerValid();
    }
}
