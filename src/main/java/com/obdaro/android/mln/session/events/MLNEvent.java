/*
 * Contract for events that write their category, session and own values into a metrics URL's
 * placeholders.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.utils.url.ModifiableURL;

public interface MLNEvent extends RecordableEvent {
    public static final String CONTEXT_SEPARATOR = "|";

    void applyToUrl(ModifiableURL url);

    String getCategoryId();

    String getCategoryName();

    String getEventDescription();

    String getSessionId();
}
