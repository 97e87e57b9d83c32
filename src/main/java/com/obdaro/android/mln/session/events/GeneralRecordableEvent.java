/*
 * Holds a category, action and label with the time they were recorded. It never carries a value.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

/**
 * A plain category/action/label event, such as one sent by a web page.
 */
public class GeneralRecordableEvent extends BaseEvent implements RecordableEvent {
    /**
     * The three strings are stored as given and may be null; the swipe event, for one, has no
     * label.
     */
    private final String mCategory;
    private final String mAction;
    private final String mLabel;

    private GeneralRecordableEvent(long timestamp, String category, String action, String label) {
        super(timestamp);
        mCategory = category;
        mAction = action;
        mLabel = label;
    }

    /**
     * The static factory is the only way to make one, because the constructor is private.
     */
    public static GeneralRecordableEvent create(long timestamp, String category, String action,
                                                String label) {
        return new GeneralRecordableEvent(timestamp, category, action, label);
    }

    @Override
    public String getEventCategory() {
        return mCategory;
    }

    @Override
    public String getEventAction() {
        return mAction;
    }

    @Override
    public String getEventLabel() {
        return mLabel;
    }

    @Override
    public Optional<Long> getEventValue() {
        // Always absent, so recorders that read a value get none from these events.
        return Optional.absent();
    }

    @Override
    public String toString() {
        // Puts the timestamp next to the three strings so logged events can be told apart.
        return MoreObjects.toStringHelper(this)
                .add("category", mCategory)
                .add("action", mAction)
                .add("label", mLabel)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
