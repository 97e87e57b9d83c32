/*
 * A single shared SessionInfo that stands for the absence of a valid session. Every getter returns
 * a fixed placeholder: zero duration, start and end at instant 0, INVALID_LAT_LNG for both
 * coordinates and a constant id. It always reports itself closed, and each mutator does nothing,
 * so its values never change.
 */
package com.obdaro.android.mln.session;

import com.obdaro.android.common.time.Clock;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class InvalidSessionInfo extends SessionInfo {

    private static final String INVALID_SESSION_ID = "InvalidSessionId";
    private final static InvalidSessionInfo instance = new InvalidSessionInfo();

    private InvalidSessionInfo() {
    }

    public static InvalidSessionInfo getInstance() {
        return instance;
    }

    @Override
    void close() {
    }

    @Override
    public Duration getDuration() {
        return Duration.millis(0);
    }

    @Override
    public LocalDateTime getEndDate() {
        return Clock.getDateTimeForInstant(0);
    }

    @Override
    public SessionInfo getLastSession() {
        // Returns itself rather than null, so code following last-session links gets this same
        // object back.
        return this;
    }

    @Override
    public double getLatitude() {
        return INVALID_LAT_LNG;
    }

    @Override
    public double getLongitude() {
        return INVALID_LAT_LNG;
    }

    @Override
    public String getSessionId() {
        return INVALID_SESSION_ID;
    }

    @Override
    public LocalDateTime getStartDate() {
        return Clock.getDateTimeForInstant(0);
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    void updateEndTime(final Clock clock) {
    }

    @Override
    void setLastSession(SessionInfo lastSession) {
    }

    @Override
    void setLatitude(double latitude) {
    }

    @Override
    void setLongitude(double longitude) {
    }
}
