/*
 * Passes the WebView's full-screen video hooks straight to a callback that the host supplies. The
 * poster bitmap, the loading view, and showing or hiding the custom view all come from that host,
 * so the activity owning the WebView decides how video appears.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

/** A WebChromeClient that lets its host show a page's video full screen. */
public class WebBrowserChromeClient extends WebChromeClient {

    /** The host's side of full-screen video. */
    public interface WebViewVideoSupportCallback {
        Bitmap getDefaultVideoPoster();

        View getVideoLoadingProgressView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }

    /**
     * Set once at construction and must be non-null, because every override dereferences it with
     * no check.
     */
    private final WebViewVideoSupportCallback mCallback;

    public WebBrowserChromeClient(WebViewVideoSupportCallback callback) {
        mCallback = callback;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mCallback.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mCallback.getVideoLoadingProgressView();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mCallback.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mCallback.onHideCustomView();
    }
}
