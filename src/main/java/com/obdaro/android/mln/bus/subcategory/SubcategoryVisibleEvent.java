package com.obdaro.android.mln.bus.subcategory;

import com.obdaro.android.mln.content.data.Subcategory;

/**
 * Posted on the content bus when a subcategory comes into view.
 */
public class SubcategoryVisibleEvent {
    private final Subcategory mSubcategory;

    public SubcategoryVisibleEvent(Subcategory subcategory) {
        mSubcategory = subcategory;
    }

    public Subcategory getSubcategory() {
        return mSubcategory;
    }
}
