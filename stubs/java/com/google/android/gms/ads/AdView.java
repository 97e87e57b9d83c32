// Stand-in for Google Mobile Ads (com.google.android.gms.ads); ad services are not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Banner view; the stand-in shows nothing. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }
}
