package com.obdaro.android.mln.session.events;

/**
 * An MLN event about one piece of content.
 */
public interface MLNContentEvent extends MLNEvent {
    String getContentLink();
}
