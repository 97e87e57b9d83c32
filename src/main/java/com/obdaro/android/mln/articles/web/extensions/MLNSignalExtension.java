/*
 * Checked by an ExtensibleWebClient for each URL the page tries to load. A URL of the mln scheme
 * is dispatched by its host, and for "ad" also by its path, to one method of the SignalReceiver
 * given at construction, and is then reported as handled. URLs of any other scheme return false,
 * so later extensions or the WebView can take them.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.web.signals.AdSignal;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;

/**
 * Turns the URLs of the app's own scheme, which the page loads to signal the app, into signals for
 * the receiver: mln://ready, mln://appevent?category=&action=&label=, mln://navigate?url=,
 * mln://open?type=video, mln://open?type=link&url=, mln://ad/ready, mln://ad/shown?id=,
 * mln://ad/clicked?id=. Every URL of the scheme is consumed, known or not.
 */
public class MLNSignalExtension implements ExtensibleWebClient.Extension {

    private static final String TAG = MLNSignalExtension.class.getSimpleName();
    private static final String SCHEME = "mln";
    private final SignalReceiver mReceiver;

    public MLNSignalExtension(SignalReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Uri.parse does not throw on odd input; a URL without a scheme gives a null scheme, which
        // this equals call turns into false.
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        // String.valueOf turns a null host into the string "null", so the comparisons below need
        // no null check, and such a URL ends in the log branch.
        String signal = String.valueOf(uri.getHost());
        // Read once because both shown and clicked use it; when the parameter is absent it is
        // null, and that null is passed on as is.
        String adId = uri.getQueryParameter("id");
        if ("ready".equals(signal)) {
            mReceiver.onReady();
        } else if ("appevent".equals(signal)) {
            mReceiver.onAppEvent(new AppEventSignal(uri.getQueryParameter("category"),
                    uri.getQueryParameter("action"), uri.getQueryParameter("label")));
        } else if ("navigate".equals(signal) && uri.getQueryParameter("url") != null) {
            mReceiver.onNavigationSignal(new NavigationSignal(uri.getQueryParameter("url")));
        } else if ("open".equals(signal)) {
            mReceiver.onOpenSignal(new OpenSignal(uri.getQueryParameter("type"), uri.getQueryParameter("url")));
        } else if ("ad".equals(signal) && "/ready".equals(uri.getPath())) {
            mReceiver.onAdSignal(new AdSignal.ReadyAdSignal());
        } else if ("ad".equals(signal) && "/shown".equals(uri.getPath())) {
            mReceiver.onAdSignal(new AdSignal.ShownAdSignal(adId));
        } else if ("ad".equals(signal) && "/clicked".equals(uri.getPath())) {
            mReceiver.onAdSignal(new AdSignal.ClickedAdSignal(adId));
        } else {
            // Reached by unknown hosts, by navigate without a url parameter and by ad with any
            // other path; the URL is still consumed below.
            Log.d(TAG, "Unknown signal: " + url);
        }
        // Returning true for every mln URL, known or not, keeps the WebView from trying to load
        // the app's own scheme.
        return true;
    }
}
