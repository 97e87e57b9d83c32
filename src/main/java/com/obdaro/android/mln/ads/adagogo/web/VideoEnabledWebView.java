/*
 * Wraps an AdagogoWebView in a frame. When the page asks for a full-screen custom view, such as a
 * playing video, that view is stacked over the web view in the same frame. It is removed again
 * when the page hides it.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Frame holding an {@link AdagogoWebView}; a video the page plays full screen is shown over the
 * page inside this frame.
 */
public class VideoEnabledWebView extends FrameLayout {
    private final AdagogoWebView mWebView;

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new AdagogoWebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Holds the shown view and its callback so onHideCustomView can remove that view and
            // tell the web view it is gone.
            private View mCustomView;
            private CustomViewCallback mCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                mCustomView = view;
                mCallback = callback;
                // It is added after the web view, so it is drawn on top of the page.
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // A hide with nothing shown does nothing. Clearing mCustomView afterwards makes a
                // repeated hide a no-op as well.
                if (mCustomView != null) {
                    removeView(mCustomView);
                    mCallback.onCustomViewHidden();
                    mCustomView = null;
                }
            }
        });
    }

    public AdagogoWebView getContainedWebView() {
        return mWebView;
    }
}
