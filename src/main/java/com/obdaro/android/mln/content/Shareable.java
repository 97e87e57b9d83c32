package com.obdaro.android.mln.content;

/**
 * Something the user can share: a link and a title.
 */
public interface Shareable {

    String getShareLink();

    String getShareTitle();
}
