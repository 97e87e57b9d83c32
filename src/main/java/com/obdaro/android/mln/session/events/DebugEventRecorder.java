/*
 * Event recorder that only writes each lifecycle callback, event and screen change to the debug
 * log and sends nothing. startSession still runs the base recorder's setup before it logs the
 * session id and start date, so a session started here goes through the same base steps as in the
 * metric recorder.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.session.ReadableSessionInfo;

public class DebugEventRecorder extends BaseEventRecorder {
    private static final String TAG = DebugEventRecorder.class.getSimpleName();

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused: " + activity.getClass());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed: " + activity.getClass());
    }

    @Override
    public void onEvent(Event event) {
        Log.d(TAG, "onEvent: " + event);
    }

    @Override
    public void onScreenChange(ReadableSessionInfo current, String toLabel) {
        Log.d(TAG, "onScreenChange: " + toLabel);
    }

    @Override
    public void startSession(Context context, String appId, String appVersion, ReadableSessionInfo current) {
        super.startSession(context, appId, appVersion, current);
        // current is read after super.startSession returns, so a null current throws here.
        Log.d(TAG, "startSession for" + appId + "-" + appVersion + ": start session " + current.getSessionId() + " at " + current.getStartDate());
    }
}
