/*
 * A Clock frozen at one epoch-millisecond instant, so every timestamp and now call reports that
 * same moment.
 */
package com.obdaro.android.common.time;

import org.joda.time.LocalDateTime;

public class StaticClock extends Clock {

	private final long mTime;

	public StaticClock(long time) {
		mTime = time;
	}

	@Override public long timestamp() {
		return mTime;
	}

	@Override public LocalDateTime now() {
		return getDateTimeForInstant(mTime);
	}
}
