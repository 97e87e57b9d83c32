// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
