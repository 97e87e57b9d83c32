package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.data.Category;
import com.google.common.collect.ImmutableList;

/**
 * Posted on the content bus when the navigation index has been loaded.
 */
public class NavigationEvent {
    private final ImmutableList<Category> mCategories;

    public NavigationEvent(ImmutableList<Category> categories) {
        mCategories = categories;
    }

    public ImmutableList<Category> getCategories() {
        return mCategories;
    }
}
