/*
 * Loads the intent's data URL into a WebView with JavaScript on, and acts as the chrome client's
 * callback for full-screen video. onShowCustomView lays the given video view over a hidden WebView
 * and keeps its callback. onHideCustomView undoes that and tells the callback.
 */
package com.obdaro.android.mln.web.browser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNSessionActivity;

/** The in-app browser: shows the intent's data URL in a WebView, its videos full screen. */
public class WebBrowserActivity extends MLNSessionActivity implements WebBrowserChromeClient.WebViewVideoSupportCallback {

    private FrameLayout mLayout;
    private WebView mWebView;
    /**
     * Set together in onShowCustomView; a non-null view means full-screen video is showing.
     */
    private View mCustomView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new FrameLayout(this);
        mWebView = new WebView(this);
        mLayout.addView(mWebView);
        setContentView(mLayout);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebBrowserChromeClient(this));
        // A plain WebViewClient keeps link navigation inside this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getDataString());
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated with no parent, so the WebView can place it while the video loads.
        return LayoutInflater.from(this).inflate(R.layout.video_loading_progress, null);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mCustomView = view;
        mCustomViewCallback = callback;
        mLayout.addView(view);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        // The null check makes a hide with no matching show do nothing.
        if (mCustomView != null) {
            mLayout.removeView(mCustomView);
            mCustomView = null;
            mWebView.setVisibility(View.VISIBLE);
            mCustomViewCallback.onCustomViewHidden();
        }
    }
}
