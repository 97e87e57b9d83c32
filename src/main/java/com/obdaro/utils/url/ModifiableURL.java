package com.obdaro.utils.url;

import com.google.common.net.UrlEscapers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL whose query parameter values can be replaced, used for URL templates such as
 * {@code http://host/path?run=_RUN_ID_&app=_APP_ID_}. Everything but the query is kept as given.
 */
public class ModifiableURL {
    private final String mBase;
    private final String mFragment;
    /** Query parameters in order: names and values as they stand in the URL (encoded). */
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mValues = new ArrayList<>();

    protected ModifiableURL(String url) throws MalformedURLException {
        new URL(url);
        int hash = url.indexOf('#');
        mFragment = hash < 0 ? "" : url.substring(hash);
        String rest = hash < 0 ? url : url.substring(0, hash);
        int question = rest.indexOf('?');
        mBase = question < 0 ? rest : rest.substring(0, question);
        if (question >= 0 && question < rest.length() - 1) {
            for (String pair : rest.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                mNames.add(equals < 0 ? pair : pair.substring(0, equals));
                mValues.add(equals < 0 ? null : pair.substring(equals + 1));
            }
        }
    }

    /**
     * @throws MalformedURLException when the text is null or not an absolute URL
     */
    public static ModifiableURL parse(String url) throws MalformedURLException {
        return new ModifiableURL(url);
    }

    /**
     * Sets the first query parameter whose value is {@code placeholder} to {@code value}, URL
     * encoded. Later parameters with the same placeholder keep it; without a match nothing changes.
     */
    public void replaceFirstMatchingValue(String placeholder, String value) {
        int index = mValues.indexOf(placeholder);
        if (index >= 0) {
            mValues.set(index, UrlEscapers.urlFormParameterEscaper().escape(value));
        }
    }

    public URL toURL() throws MalformedURLException {
        return new URL(toString());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(mBase);
        for (int i = 0; i < mNames.size(); i++) {
            builder.append(i == 0 ? '?' : '&').append(mNames.get(i));
            if (mValues.get(i) != null) {
                builder.append('=').append(mValues.get(i));
            }
        }
        return builder.append(mFragment).toString();
    }
}
