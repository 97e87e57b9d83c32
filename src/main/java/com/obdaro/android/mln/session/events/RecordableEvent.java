package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

/**
 * An event that analytics recorders can report as category, action, label and value.
 */
public interface RecordableEvent extends Event {
    String getEventCategory();

    String getEventAction();

    String getEventLabel();

    Optional<Long> getEventValue();
}
