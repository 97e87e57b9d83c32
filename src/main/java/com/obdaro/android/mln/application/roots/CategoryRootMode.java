/*
 * Roots every launched stack at the viewer of one fixed category, reusing
 * RootMode.createCategoryIntent with the id given to the constructor, so the category screen sits
 * at the bottom of every stack.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.navigation.MlnUri;

/**
 * One category's viewer is the root of every stack.
 */
public class CategoryRootMode extends RootMode {
    private final String mRootCatId;

    public CategoryRootMode(String rootCatId) {
        mRootCatId = rootCatId;
    }

    @Override
    Intent createRootIntent(Context context) {
        return createCategoryIntent(context, MlnUri.create(mRootCatId, null));
    }
}
