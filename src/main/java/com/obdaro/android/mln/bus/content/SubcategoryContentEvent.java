/*
 * An immutable value naming one loading step, the category and subcategory it concerns and,
 * optionally, the content. NotifyingContentContainer matches events by the two ids and reads the
 * content only for UPDATED and UNCHANGED.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.google.common.base.Optional;

/**
 * Posted on the content bus for each step of loading one subcategory's content.
 */
public class SubcategoryContentEvent {

    public enum Kind {
        UPDATE_STARTED,
        UPDATED,
        UNCHANGED,
        FAILED,
        UPDATE_FINISHED
    }

    private final Kind mKind;
    private final String mCategoryId;
    private final String mSubcategoryId;
    /**
     * Must be present for UPDATED and UNCHANGED, because NotifyingContentContainer calls get on it
     * then; the constructor checks nothing.
     */
    private final Optional<VersionedSubcategoryContent> mContent;

    public SubcategoryContentEvent(Kind kind, String categoryId, String subcategoryId,
            Optional<VersionedSubcategoryContent> content) {
        mKind = kind;
        mCategoryId = categoryId;
        mSubcategoryId = subcategoryId;
        mContent = content;
    }

    public Kind getKind() {
        return mKind;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getSubcategoryId() {
        return mSubcategoryId;
    }

    public Optional<VersionedSubcategoryContent> getContent() {
        return mContent;
    }
}
