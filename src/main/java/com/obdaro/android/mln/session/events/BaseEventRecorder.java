/*
 * Gives recorders empty versions of every EventRecorder callback, so a subclass overrides only the
 * ones it needs. The only shared state is the application context.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * An {@link EventRecorder} that ignores everything but keeps the (application) context it was
 * attached to or started with; subclasses override what they record.
 */
public abstract class BaseEventRecorder implements EventRecorder {
    /**
     * Volatile so a context stored by attach or startSession on one thread is seen by getContext
     * on another.
     */
    private volatile Context mContext;

    protected Context getContext() {
        // Null until attach or startSession has run.
        return mContext;
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        // Storing the application context, not the given one, keeps the recorder from holding on
        // to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        // Replaces whatever attach stored, so the context from the latest call wins.
        mContext = context.getApplicationContext();
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onEvent(Event event) {
    }

    @Override
    public void onScreenChange(ReadableSessionInfo current, String screenName) {
    }
}
