package com.obdaro.android.common;

import java.net.MalformedURLException;

/**
 * The app's URL template type; all of its behaviour is in {@link com.obdaro.utils.url.ModifiableURL}.
 */
public class ModifiableURL extends com.obdaro.utils.url.ModifiableURL {

    protected ModifiableURL(String url) throws MalformedURLException {
        super(url);
    }

    public static ModifiableURL parse(String url) throws MalformedURLException {
        return new ModifiableURL(url);
    }
}
