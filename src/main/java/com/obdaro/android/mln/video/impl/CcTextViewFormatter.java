package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

/**
 * Styles the caption text as the user set captions up in the system's accessibility settings.
 */
public class CcTextViewFormatter {

    private static final CcTextViewFormatter FORMATTER = new CcTextViewFormatter();
    private static final float BASE_TEXT_SIZE_SP = 18f;

    public static CcTextViewFormatter getFormatter() {
        return FORMATTER;
    }

    /**
     * Applies the user's caption style and size to the view.
     *
     * @return true when the user has captions switched on, so they are shown without a tap
     */
    public boolean formatTextView(TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        CaptioningManager captioning = (CaptioningManager) textView.getContext().getSystemService(Context.CAPTIONING_SERVICE);
        CaptioningManager.CaptionStyle style = captioning.getUserStyle();
        textView.setTextColor(style.foregroundColor);
        textView.setBackgroundColor(style.backgroundColor);
        if (style.getTypeface() != null) {
            textView.setTypeface(style.getTypeface());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TEXT_SIZE_SP * captioning.getFontScale());
        return captioning.isEnabled();
    }
}
