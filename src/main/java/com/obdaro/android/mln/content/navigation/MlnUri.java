package com.obdaro.android.mln.content.navigation;

import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * A target inside the app: a category, optionally a subcategory of it, optionally an article of
 * that subcategory. Travels in intents as a Serializable extra.
 */
public class MlnUri implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mCategoryId;
    private final String mSubcategoryId;
    private final String mArticleGuid;

    private MlnUri(String categoryId, String subcategoryId, String articleGuid) {
        mCategoryId = categoryId;
        mSubcategoryId = subcategoryId;
        mArticleGuid = articleGuid;
    }

    public static MlnUri create(String categoryId, String subcategoryId) {
        return new MlnUri(categoryId, subcategoryId, null);
    }

    public static MlnUri create(String categoryId, String subcategoryId, String articleGuid) {
        return new MlnUri(categoryId, subcategoryId, articleGuid);
    }

    public Optional<String> getCategoryId() {
        return Optional.fromNullable(mCategoryId);
    }

    public Optional<String> getSubcategoryId() {
        return Optional.fromNullable(mSubcategoryId);
    }

    public Optional<String> getArticleGuid() {
        return Optional.fromNullable(mArticleGuid);
    }
}
