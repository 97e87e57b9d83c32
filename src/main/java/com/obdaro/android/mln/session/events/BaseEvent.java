package com.obdaro.android.mln.session.events;

/**
 * An event stamped with the time it happened.
 */
public abstract class BaseEvent implements Event {
    protected final long mTimestamp;

    public BaseEvent(long timestamp) {
        mTimestamp = timestamp;
    }
}
