/*
 * Holds the category, action and label of one analytics event from the page as an immutable value;
 * nothing checks them, so any of them may be null.
 */
package com.obdaro.android.mln.web.signals;

/** An analytics event the page asks the app to record. */
public class AppEventSignal {

    private final String mCategory;
    private final String mAction;
    private final String mLabel;

    public AppEventSignal(String category, String action, String label) {
        mCategory = category;
        mAction = action;
        mLabel = label;
    }

    public String getEventCategory() {
        return mCategory;
    }

    public String getEventAction() {
        return mAction;
    }

    public String getEventLabel() {
        return mLabel;
    }
}
