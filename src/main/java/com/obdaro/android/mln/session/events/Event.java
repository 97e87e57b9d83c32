package com.obdaro.android.mln.session.events;

/**
 * Anything a session records.
 */
public interface Event {
}
