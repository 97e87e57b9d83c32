/*
 * Holds the category id, category name and session id shared by MLN events, and fills the run id
 * and category id placeholders of a metrics URL. Each subclass shown calls super.applyToUrl before
 * filling its own placeholders.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

public abstract class BaseMLNEvent extends BaseEvent implements MLNEvent {
    protected final String mCatId;
    protected final String mCatName;
    protected final String mSessionId;

    public BaseMLNEvent(String categoryId, String categoryName, String sessionId, long timestamp) {
        super(timestamp);
        // All three values are required; a null throws NullPointerException during construction.
        mCatId = Preconditions.checkNotNull(categoryId);
        mCatName = Preconditions.checkNotNull(categoryName);
        mSessionId = Preconditions.checkNotNull(sessionId);
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        url.replaceFirstMatchingValue("_RUN_ID_", mSessionId);
        url.replaceFirstMatchingValue("_CATEGORY_ID_", mCatId);
    }

    @Override
    public final String getCategoryId() {
        return mCatId;
    }

    @Override
    public final String getCategoryName() {
        return mCatName;
    }

    @Override
    public String getSessionId() {return mSessionId;}
}
