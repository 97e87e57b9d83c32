package com.obdaro.android.mln.services.warden;

import android.content.Context;

import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.squareup.otto.Bus;

/**
 * Holds the app's background services and registers them on the services bus.
 */
public class ServicesWarden {
    private final WeatherConditionsService mWeatherConditionsService;

    public ServicesWarden(Context context, Bus servicesBus) {
        mWeatherConditionsService = new WeatherConditionsService(context);
        servicesBus.register(mWeatherConditionsService);
    }
}
