/*
 * The callbacks a session recorder gets: setup, session start and end, each activity lifecycle
 * step, recorded events, and screen changes.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives a session's start and end, the activity lifecycle, screen changes and events.
 */
public interface EventRecorder {
    /**
     * Takes the app's name and version without a session, while startSession takes them along with
     * the session's info.
     */
    void attach(Context context, String appName, String appVersion);

    void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info);

    void endSession(Context context, ReadableSessionInfo info);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onEvent(Event event);

    /**
     * Gets the current session's info together with the name of the screen now shown.
     */
    void onScreenChange(ReadableSessionInfo current, String screenName);
}
