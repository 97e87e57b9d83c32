/*
 * Immutable event that carries the chosen WeatherUnit. The constructor is private, so the nested
 * Builder's build() is the only way to make one.
 */
package com.obdaro.android.mln.weather;

/**
 * Posted on the services bus when the user picks other weather units.
 */
public class ChangeWeatherUnitsEvent {
    private final WeatherUnit mUnits;

    private ChangeWeatherUnitsEvent(WeatherUnit units) {
        mUnits = units;
    }

    public static Builder builder() {
        return new Builder();
    }

    public WeatherUnit getUnits() {
        return mUnits;
    }

    public static class Builder {
        /**
         * Units never set stay null in the event that gets built.
         */
        private WeatherUnit mUnits;

        public Builder units(WeatherUnit units) {
            mUnits = units;
            return this;
        }

        public ChangeWeatherUnitsEvent build() {
            return new ChangeWeatherUnitsEvent(mUnits);
        }
    }
}
