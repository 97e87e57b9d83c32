package com.obdaro.android.mln.session.events;

import com.google.common.base.Joiner;

/**
 * Helpers for MLN events.
 */
public final class MLNEventUtils {
    private static final Joiner DESCRIPTION_JOINER = Joiner.on(MLNEvent.CONTEXT_SEPARATOR).skipNulls();

    private MLNEventUtils() {
    }

    /**
     * Joins the non-null parts with {@link MLNEvent#CONTEXT_SEPARATOR}, e.g. "News|Local".
     */
    public static String buildDescription(String category, String subcategory, String content) {
        return DESCRIPTION_JOINER.join(category, subcategory, content);
    }
}
