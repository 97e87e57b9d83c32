/*
 * Common base for events about a piece of content in a subcategory. It adds a required link,
 * subcategory id and subcategory name to BaseMLNEvent's category and session data. applyToUrl
 * fills the base placeholders first, then the subcategory id, a selected-category value of 0, and
 * the link as the article title. The link also serves as the label and content link, and the event
 * category is fixed as Content.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public abstract class BaseMLNContentEvent extends BaseMLNEvent implements MLNContentEvent {
    protected final String mLink;
    protected final String mSubcatId;
    protected final String mSubcatName;

    public BaseMLNContentEvent(String catId, String catName, String subcatId, String subcatName, String contentLink, String sessionId, long timestamp) {
        super(catId, catName, sessionId, timestamp);
        // A null link, subcategory id or subcategory name throws NullPointerException, after the
        // superclass has already checked the category and session values.
        mLink = Preconditions.checkNotNull(contentLink);
        mSubcatId = Preconditions.checkNotNull(subcatId);
        mSubcatName = Preconditions.checkNotNull(subcatName);

    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        super.applyToUrl(url);
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", mSubcatId);
        // Content events send 0 here; OpenCategoryEvent sends 1 for the same placeholder.
        url.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "0");
        url.replaceFirstMatchingValue("_ARTICLE_TITLE_", getContentLink());
    }

    @Override
    public String getContentLink() {
        // This goes through getEventLabel, so a subclass that overrides the label also changes the
        // article title sent by applyToUrl.
        return getEventLabel();
    }

    @Override
    public final String getEventCategory() {
        return "Content";
    }

    @Override
    public String getEventDescription() {
        return MLNEventUtils.buildDescription(mCatName, mSubcatName, mLink);
    }

    @Override
    public String getEventLabel() {
        return MoreObjects.firstNonNull(mLink, "Unknown");
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Category", mCatId)
                .add("Article", mLink)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
