// Stand-in for the Millennial Media ad SDK (com.millennialmedia.android); ad services are not rebuilt.
package com.millennialmedia.android;

import android.app.Activity;

public class MMActivity extends Activity {
}
