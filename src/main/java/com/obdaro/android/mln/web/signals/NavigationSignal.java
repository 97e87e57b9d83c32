package com.obdaro.android.mln.web.signals;

/** The page asks to load another URL in its own WebView. */
public class NavigationSignal {

    private final String mTargetUrl;

    public NavigationSignal(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }
}
