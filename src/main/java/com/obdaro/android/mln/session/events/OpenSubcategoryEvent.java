/*
 * Event recorded when a subcategory is selected. It adds a required subcategory id and name to the
 * base category and session data. applyToUrl sends the subcategory id, a selected-category value
 * of 0 and an empty article title. The label joins the category and subcategory names, and the
 * description passes no link.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class OpenSubcategoryEvent extends BaseMLNEvent {
    /**
     * Example: category Sports and subcategory Local give the label "Sports - Local".
     */
    private static final String LABEL_FORMAT = "%s - %s";
    /**
     * Unlike BaseMLNContentEvent's fields these are not final, though only the constructor assigns
     * them.
     */
    private String mSubcatId;
    private String mSubcatName;

    public OpenSubcategoryEvent(String catId, String catName, String subcatId, String subcategoryName,
                                String sessionId, long timestamp) {
        super(catId, catName, sessionId, timestamp);
        // A null subcategory id or name throws NullPointerException, after the superclass has
        // checked the category and session.
        mSubcatId = Preconditions.checkNotNull(subcatId);
        mSubcatName = Preconditions.checkNotNull(subcategoryName);
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        super.applyToUrl(url);
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", mSubcatId);
        url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "0");
        // The title is left empty because a subcategory selection has no article.
        url.replaceFirstMatchingValue("_ARTICLE_TITLE_", "");
    }

    @Override
    public String getEventAction() {
        return "Subcategory Selected";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventDescription() {
        return MLNEventUtils.buildDescription(mCatName, mSubcatName, null);
    }

    @Override
    public String getEventLabel() {
        return String.format(LABEL_FORMAT, MoreObjects.firstNonNull(mCatName, "Unknown"),
                MoreObjects.firstNonNull(mSubcatName, "Unknown"));
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Category", mCatId)
                .add("Subcategory", mSubcatId)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
