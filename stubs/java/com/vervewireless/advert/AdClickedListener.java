// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

import android.net.Uri;

public interface AdClickedListener {
    /** Returns true when the listener handled the click itself. */
    boolean onAdClicked(Ad ad, Uri uri);
}
