// Stand-in for the Millennial Media ad SDK (com.millennialmedia.android); ad services are not rebuilt.
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

/** Banner view; the stand-in shows nothing. */
public class MMAdView extends View {
    public MMAdView(Context context) {
        super(context);
    }
}
