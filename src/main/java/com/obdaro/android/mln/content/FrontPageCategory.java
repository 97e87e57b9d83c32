package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

/**
 * The front page, recorded as a category of its own with id "0".
 */
public class FrontPageCategory extends Category {
    private static final long serialVersionUID = 1L;
    private static final FrontPageCategory INSTANCE = new FrontPageCategory();

    private FrontPageCategory() {
        super("0", "Front Page", 0, ImmutableList.<Subcategory>of());
    }

    public static Category getInstance() {
        return INSTANCE;
    }
}
