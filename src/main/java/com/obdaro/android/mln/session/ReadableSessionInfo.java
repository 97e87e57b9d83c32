package com.obdaro.android.mln.session;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Read-only view of a session: its id, times, place and the session before it.
 */
public interface ReadableSessionInfo {
    Duration getDuration();

    LocalDateTime getEndDate();

    SessionInfo getLastSession();

    double getLatitude();

    double getLongitude();

    String getSessionId();

    LocalDateTime getStartDate();

    boolean isClosed();
}
