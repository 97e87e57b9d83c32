package com.obdaro.android.common;

import org.joda.time.tz.ZoneInfoProvider;

import java.io.IOException;

/**
 * Joda-Time zone provider that MobileLocalNews names in a system property; it reads the zone data
 * that ships inside the Joda-Time jar.
 */
public class FastDateTimeZoneProvider extends ZoneInfoProvider {

    public FastDateTimeZoneProvider() throws IOException {
        super("org/joda/time/tz/data");
    }
}
