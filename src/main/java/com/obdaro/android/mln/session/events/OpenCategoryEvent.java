/*
 * Event recorded when a category is selected, carrying no subcategory or article. applyToUrl sends
 * subcategory id 0, a selected-category value of 1 and an empty article title. The label uses only
 * the category name, and the description passes nulls for subcategory and link.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class OpenCategoryEvent extends BaseMLNEvent {
    /**
     * Sent as the subcategory id because a category selection has none.
     */
    private static final String UNKNOWN_SUBCAT_ID = "0";

    public OpenCategoryEvent(String catId, String catName, String sessionId, long timestamp) {
        super(catId, catName, sessionId, timestamp);
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        super.applyToUrl(url);
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", UNKNOWN_SUBCAT_ID);
        // This is the only event shown that sends 1 here; the subcategory and content events send
        // 0.
        url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "1");
        url.replaceFirstMatchingValue("_ARTICLE_TITLE_", "");
    }

    @Override
    public String getEventAction() {
        return "Category Selected";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventDescription() {
        return MLNEventUtils.buildDescription(mCatName, null, null);
    }

    @Override
    public String getEventLabel() {
        return MoreObjects.firstNonNull(mCatName, "Unknown");
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Category", mCatId)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
