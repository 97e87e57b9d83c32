package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view for an Adagogo ad page. It does not follow the page's links itself: each one is handed
 * to its {@link AdagogoInteractionListener}.
 */
public class AdagogoWebView extends WebView {

    /**
     * Told about each link the ad page follows.
     */
    public interface AdagogoInteractionListener {
        void shouldOpen(String url);
    }

    private AdagogoInteractionListener mListener;

    public AdagogoWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mListener != null) {
                    mListener.shouldOpen(url);
                }
                return true;
            }
        });
    }

    public void setInteractionListener(AdagogoInteractionListener listener) {
        mListener = listener;
    }
}
