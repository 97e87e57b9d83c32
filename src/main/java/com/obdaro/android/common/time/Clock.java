/*
 * Gives the current time both as epoch milliseconds and as a LocalDateTime, with a shared
 * singleton that reads the system clock.
 */
package com.obdaro.android.common.time;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public abstract class Clock {

	private static final Clock SYSTEM_CLOCK = new Clock() {
		@Override public long timestamp() {
			return System.currentTimeMillis();
		}

		@Override public LocalDateTime now() {
			return getDateTimeForInstant(timestamp());
		}
	};

	/**
	 * The instant is read in UTC, so the fields hold UTC wall time whatever the device's zone is.
	 */
	public static LocalDateTime getDateTimeForInstant(long instant) {
		return new LocalDateTime(instant, DateTimeZone.UTC);
	}

	public static Clock systemClock() {
		return SYSTEM_CLOCK;
	}

	public abstract long timestamp();
	public abstract LocalDateTime now();

}
