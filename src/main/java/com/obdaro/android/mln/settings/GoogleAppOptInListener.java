/*
 * Dialog click handler that, for any button, calls MLNSession.setGoogleAppOptOut with false for
 * the Context given at construction.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.DialogInterface;

import com.obdaro.android.mln.session.MLNSession;

class GoogleAppOptInListener implements DialogInterface.OnClickListener{
    final Context context;

    GoogleAppOptInListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        MLNSession.setGoogleAppOptOut(context,false);
    }
}
