package com.obdaro.android.mln.bus.subcategory;

/**
 * Posted on the content bus when a subcategory comes into view.
 */
public class SubcategoryVisibleEvent {
}
