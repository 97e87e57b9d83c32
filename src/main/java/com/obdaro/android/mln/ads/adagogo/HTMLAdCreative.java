package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

/**
 * The HTML page of an Adagogo ad.
 */
public class HTMLAdCreative implements Serializable {
    private static final long serialVersionUID = 1L;

    private String html;

    /**
     * The page's markup, ready to load into a web view.
     */
    public String getRenderedValue() {
        return html;
    }
}
