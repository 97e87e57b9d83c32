package com.obdaro.android.mln.application;

import android.app.Activity;
import android.os.Bundle;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.bus.content.NavigationEvent;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.squareup.otto.Subscribe;

/**
 * Base of every activity: records its lifecycle on the session, stores the session on pause,
 * starts a new session when none is live, and ends an expired one by relaunching the root.
 */
public class MLNSessionActivity extends Activity {
    private static final String TAG = MLNSessionActivity.class.getSimpleName();

    private boolean mExpiring = false;
    private boolean mSettingsListenerRegistered = false;

    /** otto only finds @Subscribe methods on the registered object's own class, hence this object. */
    private final Object mSettingsListener = new Object() {
        @Subscribe
        public void onNavigation(NavigationEvent event) {
            unregisterSettingsListener();
            if (getSession().isClosed()) {
                startNewSession();
            }
        }
    };

    public MLNSession getSession() {
        return MLNSession.getExistingInstance(this);
    }

    /**
     * True once this activity found its session expired; it is finishing and the root is
     * relaunched.
     */
    public boolean isExpiring() {
        return mExpiring;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkSession();
        getSession().recordActivityCreated(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSession().recordActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSession().recordActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MLNSession session = getSession();
        session.recordActivityPaused(this);
        // The closed placeholder has no file to be stored in.
        if (!session.isClosed()) {
            session.queueStore(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getSession().recordActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        unregisterSettingsListener();
        getSession().recordActivityDestroyed(this);
        super.onDestroy();
    }

    /**
     * An expired session is ended and replaced, and the root relaunched so the front page is
     * rebuilt; with no live session (the closed placeholder of a first run) a new one is started.
     */
    private void checkSession() {
        MLNSession session = getSession();
        if (session.isExpired()) {
            Log.d(TAG, "Session " + session.getSessionId() + " expired, relaunching the root");
            session.end(getApplicationContext());
            mExpiring = true;
            startNewSession();
            MobileLocalNews.getMode(this).launchStackForUri(this, MlnUri.create(null, null));
            finish();
        } else if (session.isClosed()) {
            startNewSession();
        }
    }

    /**
     * The metrics URL is a setting, so a session only starts once the settings are loaded; until
     * then this waits for the navigation, which comes after them.
     */
    private void startNewSession() {
        MobileLocalNews mln = (MobileLocalNews) getApplication();
        if (mln.getContentWarden().hasSettings()) {
            MLNSession.getNewInstance(getApplicationContext());
        } else if (!mSettingsListenerRegistered) {
            mln.getContentBus().register(mSettingsListener);
            mSettingsListenerRegistered = true;
        }
    }

    private void unregisterSettingsListener() {
        if (mSettingsListenerRegistered) {
            ((MobileLocalNews) getApplication()).getContentBus().unregister(mSettingsListener);
            mSettingsListenerRegistered = false;
        }
    }
}
