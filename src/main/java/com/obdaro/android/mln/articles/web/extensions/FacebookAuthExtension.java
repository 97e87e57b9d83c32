package com.obdaro.android.mln.articles.web.extensions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.web.browser.WebBrowserActivity;

/**
 * Opens Facebook's sign-in pages, which a page's share or comment widgets navigate to, in the
 * in-app browser instead of the article's WebView.
 */
public class FacebookAuthExtension implements ExtensibleWebClient.Extension {

    private final Fragment mFragment;

    public FacebookAuthExtension(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        Activity activity = mFragment.getActivity();
        if (activity == null || host == null || path == null || !host.endsWith("facebook.com")
                || !(path.contains("/login") || path.contains("/dialog/oauth"))) {
            return false;
        }
        activity.startActivity(new Intent(activity, WebBrowserActivity.class).setData(uri));
        return true;
    }
}
