/*
 * Holds one navigation category and links each of its subcategories back to it at construction, so
 * a Subcategory reached from the list can report its parent.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A navigation category and its subcategories. Type 5 is the notification category.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mName;
    private final int mType;
    private final ImmutableList<Subcategory> mSubcategories;

    /**
     * Makes this category the parent of each given subcategory.
     */
    public Category(String id, String name, int type, List<Subcategory> subcategories) {
        mId = id;
        mName = name;
        mType = type;
        // The list is copied before parents are set; the loop writes each subcategory's
        // package-private parent field, so a subcategory passed to a second Category ends up
        // pointing at the later one.
        mSubcategories = ImmutableList.copyOf(subcategories);
        for (Subcategory subcategory : mSubcategories) {
            subcategory.mParent = this;
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public ImmutableList<Subcategory> getSubcategories() {
        return mSubcategories;
    }
}
