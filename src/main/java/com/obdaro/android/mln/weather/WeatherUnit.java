package com.obdaro.android.mln.weather;

/**
 * The units weather conditions are fetched and shown in.
 */
public enum WeatherUnit {
    FAHRENHEIT("F"),
    CELSIUS("C");

    private final String mValue;

    WeatherUnit(String value) {
        mValue = value;
    }

    /** The value of the units list preference and of the weather URL's units parameter. */
    public String getValue() {
        return mValue;
    }

    /**
     * Reads a stored or chosen units value ("F" or "C", either case); anything else, including
     * null, is Fahrenheit.
     */
    public static WeatherUnit fromString(String value) {
        return CELSIUS.mValue.equalsIgnoreCase(value) ? CELSIUS : FAHRENHEIT;
    }
}
