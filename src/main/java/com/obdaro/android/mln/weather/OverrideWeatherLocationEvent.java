/*
 * Immutable event that holds a use-device-location flag and a postal code, made only through the
 * nested Builder. WeatherConditionsService reads both to pick the place it fetches conditions for.
 */
package com.obdaro.android.mln.weather;

/**
 * Posted on the services bus when the user changes where the weather is for: the device's
 * location, or a postal code.
 */
public class OverrideWeatherLocationEvent {
    private final boolean mUseDeviceLocation;
    private final String mPostalCode;

    private OverrideWeatherLocationEvent(boolean useDeviceLocation, String postalCode) {
        mUseDeviceLocation = useDeviceLocation;
        mPostalCode = postalCode;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean useDeviceLocation() {
        return mUseDeviceLocation;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public static class Builder {
        /**
         * Defaults to false, so an event built without calling useDeviceLocation goes down the
         * postal-code path in fetchConditions.
         */
        private boolean mUseDeviceLocation;
        private String mPostalCode;

        public Builder useDeviceLocation(boolean useDeviceLocation) {
            mUseDeviceLocation = useDeviceLocation;
            return this;
        }

        public Builder postalCode(String postalCode) {
            mPostalCode = postalCode;
            return this;
        }

        /**
         * Each build copies the builder's current values, so one builder can make several events.
         */
        public OverrideWeatherLocationEvent build() {
            return new OverrideWeatherLocationEvent(mUseDeviceLocation, mPostalCode);
        }
    }
}
