// Stand-in for Google Mobile Ads (com.google.android.gms.ads); ad services are not rebuilt.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
