/*
 * Sets a TextView's typeface to a font bundled in the assets. Each Typeface is created on first
 * use and then cached in an EnumMap for later calls.
 */
package com.obdaro.android.tools.data;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sets the fonts that ship in the app's assets.
 */
public final class FontUtils {

    public enum InternalFont {
        ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf");

        private final String mAssetPath;

        InternalFont(String assetPath) {
            mAssetPath = assetPath;
        }
    }

    /** Each font is read from the assets once. */
    private static final Map<InternalFont, Typeface> TYPEFACES = new EnumMap<>(InternalFont.class);

    private FontUtils() {}

    public static void setTypeface(TextView view, InternalFont font) {
        view.setTypeface(getTypeface(view.getContext(), font));
    }

    /**
     * Synchronized because an EnumMap is not thread safe. The first caller's context loads the
     * asset, and later calls reuse the cached typeface whatever context they pass.
     */
    private static synchronized Typeface getTypeface(Context context, InternalFont font) {
        Typeface typeface = TYPEFACES.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font.mAssetPath);
            TYPEFACES.put(font, typeface);
        }
        return typeface;
    }
}
