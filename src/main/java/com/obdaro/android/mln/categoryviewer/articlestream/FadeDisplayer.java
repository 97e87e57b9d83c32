package com.obdaro.android.mln.categoryviewer.articlestream;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Fades in stream images loaded from the network or disk; images from the memory cache show at
 * once.
 */
public class FadeDisplayer extends FadeInBitmapDisplayer {
    private static final int FADE_MILLIS = 300;

    public FadeDisplayer() {
        super(FADE_MILLIS, true, true, false);
    }
}
