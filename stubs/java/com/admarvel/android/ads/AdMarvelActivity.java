// Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads); ad services are not rebuilt.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
