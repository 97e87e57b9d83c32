package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** A WebViewClient whose extensions, in the order added, may take over the loading of a URL. */
public class ExtensibleWebClient extends WebViewClient {

    /** Returns true when the extension handled the URL, so the WebView does not load it. */
    public interface Extension {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private final List<Extension> mExtensions = new ArrayList<>();

    public void addExtension(Extension extension) {
        mExtensions.add(extension);
    }

    public void removeAllExtensions() {
        mExtensions.clear();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (Extension extension : mExtensions) {
            if (extension.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        }
        return false;
    }
}
