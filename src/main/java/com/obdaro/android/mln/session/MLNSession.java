/*
 * Keeps one process-wide session that ties a SessionInfo to an ordered list of EventRecorders and
 * fans app activity out to them. buildInstance, under sCreationLock, reuses or creates the
 * SessionInfo and adds the counting, metric and debug recorders. It then adds analytics recorders,
 * loaded reflectively from the extensions class loader, when their SharedPreferences values are
 * set, and picks a paywall. getExistingInstance caches the result and attaches recorders to a
 * context; getNewInstance replaces the cache and starts the session. Events, screen changes, start
 * and end move the session end time, which isExpired checks against a ten-minute timeout, and
 * queueStore writes the SessionInfo as JSON on the shared executor.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNExtensionsManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.paywall.Paywall;
import com.obdaro.android.mln.paywall.PaywallFactory;
import com.obdaro.android.mln.session.events.CounterRecorder;
import com.obdaro.android.mln.session.events.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.MLNMetricRecorder;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class MLNSession
        implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {

    /**
     * 1000 * 60 * 10 = 600000 ms; isExpired treats a gap strictly greater than this since the last
     * recorded end time as expired.
     */
    private static final long APP_TIMEOUT_LENGTH = 1000 * 60 * 10; //10 Minutes
    private static final String TAG = MLNSession.class.getSimpleName();
    /* protect instance access */
    private static final Object sCreationLock = new Object();
    /**
     * Returned as-is by getExistingInstance once set; getNewInstance overwrites it on every call.
     */
    private static MLNSession sInstance;
    // preference key storing the user's Google Analytics opt out choice
    private static final String GOOGLE_ANALYTICS_OPT_OUT = TAG + ".GOOGLE_ANALYTICS_OPT_OUT";
    private Clock mClock;
    private boolean mDebugMode = false;
    private MLNEventFactory mEventFactory = null;
    /**
     * Getters for id, dates, duration and location delegate here; start, end, recordEvent and
     * recordScreenChange move its end time to the clock's current time.
     */
    private SessionInfo mInfo;
    private final String appName;
    private final String appVersion;
    /**
     * A CopyOnWriteArrayList, so addRecorder or removeRecorder on one thread cannot break a
     * dispatch loop running on another; each loop walks a snapshot taken when it began.
     */
    private List<EventRecorder> mRecorders;
    /**
     * Also placed in mRecorders, so it receives every dispatched call; the counter getters read
     * their values from it.
     */
    private CounterRecorder mCountingRecorder;
    /**
     * Null until buildInstance assigns it; while null, notifyBusOfActivityEvent posts nothing.
     */
    private Bus mServiceBus;
    private Paywall mPaywall;

    private MLNSession(Context context, Clock clock, SessionInfo info) {
        // A null clock falls back to the system clock, so mClock is never null after construction.
        mClock = null == clock ? Clock.systemClock() : clock;
        mInfo = info;
        mRecorders = new CopyOnWriteArrayList<EventRecorder>();

        // Added first, so the counting recorder is always the first to see each dispatched call,
        // ahead of every recorder added later.
        mCountingRecorder = new CounterRecorder();
        mRecorders.add(mCountingRecorder);
        appName = MobileLocalNews.getAppName();
        appVersion = MobileLocalNews.getAppVersion();

        mEventFactory = new MLNEventFactory(this);

    }

    /**
     * Build a self contained instance of {@link MLNSession}
     *
     * @param context      the {@link Context} of the session, typically used to find directories to store
     *                     session information in.
     * @param reuseExisting whether to reuse the most recent session. false forces a new instance.
     * @return an initialized {@link MLNSession} object.
     */
    private static MLNSession buildInstance(Context context, boolean reuseExisting) {
        MLNSession newInstance;
        synchronized (sCreationLock) {

            // The application context is the one kept and later cast to MobileLocalNews, so the
            // app's Application object must be of that type or the cast throws.
            final Context appContext = context.getApplicationContext();
            Clock clock = Clock.systemClock();

            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(appContext);
            // May return null; null forces the new-session branch below, and the new session is
            // then created with no previous session to link to.
            SessionInfo recentSession = SessionInfo.getExistingMostRecentSession(context, DataUtils
                    .gson());
            SessionInfo info;
            if (null != recentSession && reuseExisting) {
                //Reuse the most recent session
                info = recentSession;
            } else {
                //Start a new session, linked to the most recent one if any
                info = SessionInfo.getNewSessionInfo(context, clock, recentSession);
            }
            // Recorders added from here on follow the counting recorder in dispatch order: metric,
            // debug, then each analytics recorder that loads, in the order tried below.
            newInstance = new MLNSession(appContext, clock, info);
            final MobileLocalNews mln = (MobileLocalNews) appContext;
            final Bus serviceBus = mln.getServicesBus();
            newInstance.mServiceBus = serviceBus;
            // add any recorders
            newInstance.addRecorder(new MLNMetricRecorder());
            Log.d(TAG, "Enabling MLN Metrics");

            // DebugEventRecorder logs recorded events
            newInstance.addRecorder(new DebugEventRecorder());
            //construct analytics trackers per app instance
            if (!prefs.getBoolean(GOOGLE_ANALYTICS_OPT_OUT, false)) {
                // A null or empty value under this key skips the admin recorder; otherwise the
                // stored string is passed to the recorder's constructor as its tracking id.
                String adminTrackerJSON = prefs.getString("100105", null);
                if (!Strings.isNullOrEmpty(adminTrackerJSON)) {
                    Log.d(TAG, "Enabling Admin Google Analytics");
                    // A failed reflective load only logs, and the session is still built without
                    // this recorder.
                    Optional<EventRecorder> oExternalRecorder = createGoogleAnalyticsRecorder(mln
                            .getExtensionsManager(), adminTrackerJSON);
                    if (oExternalRecorder.isPresent()) {
                        Log.d(TAG, "Attaching Admin Google Analytics");
                        newInstance.addRecorder(oExternalRecorder.get());
                    } else {
                        Log.d(TAG, "Failed loading extension for Google Analytics");
                    }
                } else {
                    Log.d(TAG, "Disabling Admin Google Analytics");
                }
                // Handled exactly like the admin tracker, but with its own key, so it is enabled
                // or skipped separately.
                String partnerTrackerJSON = prefs.getString("100107", null);
                if (!Strings.isNullOrEmpty(partnerTrackerJSON)) {
                    Log.d(TAG, "Enabling Partner Google Analytics");
                    Optional<EventRecorder> oExternalRecorder = createGoogleAnalyticsRecorder(mln
                            .getExtensionsManager(), partnerTrackerJSON);
                    if (oExternalRecorder.isPresent()) {
                        Log.d(TAG, "Attaching Partner Google Analytics");
                        newInstance.addRecorder(oExternalRecorder.get());
                    } else {
                        Log.d(TAG, "Failed loading extension for Google Analytics");
                    }
                } else {
                    Log.d(TAG, "Disabling Partner Google Analytics");
                }
            } else {
                Log.d(TAG, "Disabling Google Analytics due to user opt out");
            }


            //construct comscore per app instance
            String comScoreClientId = prefs.getString("100109", null);
            String comSorePubSecret = prefs.getString("100110", null);
            // Both values must be non-empty; if either is null or empty, no recorder is created.
            if (!(Strings.isNullOrEmpty(comScoreClientId) || Strings.isNullOrEmpty(comSorePubSecret)
            )) {
                Optional<EventRecorder> oExternalRecorder =
                        createComscoreRecorder(mln.getExtensionsManager(), comScoreClientId,
                                comSorePubSecret);
                if (oExternalRecorder.isPresent()) {
                    newInstance.addRecorder(oExternalRecorder.get());
                    Log.d(TAG, "Attaching ComScore Analytics");
                } else {
                    Log.d(TAG, "Failed loading extension for ComScore Analytics");
                }
            } else {
                Log.d(TAG, "Disabling ComScore Analytics");
            }

            // construct omniture per app instance
            String omnitureRSID = prefs.getString("10016", null);
            String omnitureTrackingServer = prefs.getString("100117", null);
            // As with the recorder above, both strings must be non-empty before the load is
            // attempted.
            if (!(Strings.isNullOrEmpty(omnitureRSID) || Strings.isNullOrEmpty(omnitureTrackingServer)
            )) {
                Optional<EventRecorder> oExternalRecorder =
                        createOmnitureRecorder(mln.getExtensionsManager(), omnitureRSID,
                                omnitureTrackingServer);
                if (oExternalRecorder.isPresent()) {
                    newInstance.addRecorder(oExternalRecorder.get());
                    Log.d(TAG, "Attaching Omniture Analytics");
                } else {
                    Log.d(TAG, "Failed loading extension for Omniture Analytics");
                }
            } else {
                Log.d(TAG, "Disabling Omniture Analytics");
            }


            //construct quantcast per app instance
            String quantcastId =
                    prefs.getString("100125", null);
            // Unlike the other analytics recorders, this one is always attempted; an unset or
            // empty id reaches its constructor as null.
            Optional<EventRecorder> oExternalRecorder =
                    createQuantcastRecorder(mln.getExtensionsManager(), !Strings.isNullOrEmpty
                            (quantcastId) ? quantcastId : null);
            if (oExternalRecorder.isPresent()) {
                Log.d(TAG, "Attaching Partner Quantcast Analytics");
                newInstance.addRecorder(oExternalRecorder.get());
            } else {
                Log.d(TAG, "Failed loading extension for Quantcast Analytics");
            }

            String paywallType = prefs.getString("100114", null);
            // PaywallFactory also receives null when the key is unset.
            newInstance.mPaywall = PaywallFactory.getPaywall(paywallType);

            // Outside test mode, mDebugMode keeps its false default.
            if (MobileLocalNews.isInTestMode()) {
                newInstance.setDebugMode(true);
            }
        }
        return newInstance;

    }

    /**
     * The recorder factories below load optional recorder classes reflectively through the
     * extensions class loader. If loading fails, an absent {@link Optional} is returned.
     */

    private static Optional<EventRecorder> createQuantcastRecorder(
            MLNExtensionsManager extensionsManager, String quantcastId) {
        // Loads the class by name and calls its one-String constructor. Any exception, such as a
        // missing class, a missing constructor or a failed cast, is printed and yields an absent
        // Optional.
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass(
                    "com.obdaro.android.mln.session" +
                            ".quantcast.analytics.QuantcastAnalyticsRecorder");
            result = (EventRecorder) externalRecorderClazz.getConstructor(String.class)
                    .newInstance(quantcastId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(result);
    }

    private static Optional<EventRecorder> createOmnitureRecorder(MLNExtensionsManager extensionsManager,
                                                                  String omnitureRSID, String omnitureTrackingServer) {
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass("com.obdaro" +
                    ".android.mln.session.omniture.analytics.OmnitureAnalyticsRecorder");
            // Arguments go to the two-String constructor in this order: the report-suite id, then
            // the tracking server.
            result = (EventRecorder) externalRecorderClazz.getConstructor(String.class, String.class)
                    .newInstance(omnitureRSID, omnitureTrackingServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(result);
    }

    private static Optional<EventRecorder> createComscoreRecorder(MLNExtensionsManager
                                                                          extensionsManager,
                                                                  String comScoreClientId, String comScorePubSecret) {
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass("com.obdaro" +
                    ".android.mln.session.comscore.ComscoreEventRecorder");
            // The two-String constructor receives the client id first and the secret second; any
            // failure prints and leaves the result null.
            result = (EventRecorder) externalRecorderClazz.getConstructor(String.class, String
                    .class).newInstance(comScoreClientId, comScorePubSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(result);
    }

    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(
            MLNExtensionsManager extensionsManager, String googleTrackingId) {
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass("com.obdaro" +
                    ".android.mln.session.google.analytics.GoogleAnalyticsRecorder");
            // The stored tracker string is passed to the recorder's one-String constructor.
            result = (EventRecorder) externalRecorderClazz.getConstructor(String.class).newInstance
                    (googleTrackingId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Optional.fromNullable(result);
    }

    /**
     * turn on off google analytics, stopping all recording.
     *
     * @param context {@link Context} of caller
     * @param bOptOut set true fo opt out, false to resume recording
     */
    public static void setGoogleAppOptOut(Context context, boolean bOptOut) {
        final MobileLocalNews mln = (MobileLocalNews) context.getApplicationContext();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // The commit is synchronous and happens before the reflective call, so the choice persists
        // even if that call fails, and the next buildInstance reads it.
        editor.putBoolean(GOOGLE_ANALYTICS_OPT_OUT, bOptOut);
        editor.commit();

        MLNExtensionsManager extensionsManager = mln.getExtensionsManager();
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass("com.obdaro" +
                    ".android.mln.session.google.analytics.GoogleAnalyticsRecorder");
            String trueMessage = context.getString(R.string.ga_opted_in_message);
            String falseMessage = context.getString(R.string.ga_opted_out_message);
            // Looks up a static method, so invoke is given null as its receiver. Both localized
            // messages are passed along with the flag, and any reflective failure is only printed.
            Method setAppOptOut = externalRecorderClazz.getMethod("setAppOptOut", Context.class,
                    boolean.class, String.class, String.class);
            setAppOptOut.invoke(null, context, bOptOut, trueMessage, falseMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Google Analytics, recording exception output in stack trace for any uncaught
    * exception to Google Analytics.
    */
    public static void installGoogleAnalyticsUnhandledExceptionHandler(Context context,
                                                                       MLNExtensionsManager extensionsManager, String gaTrackingId) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(
                context.getApplicationContext());
        final boolean gaUserOptOut = prefs.getBoolean(GOOGLE_ANALYTICS_OPT_OUT, false);

        // Uses the same opt-out flag as buildInstance, so an opted-out user gets no crash handler
        // installed here.
        if (gaUserOptOut) {
            Log.d(TAG, "User has opted out of Google Analytics, disabling crash recording");
            return;
        }

        DexClassLoader classLoader = extensionsManager.getClassLoader();
        try {
            Class<?> externalRecorderClazz = classLoader.loadClass("com.obdaro" +
                    ".android.mln.session.google.analytics.GoogleAnalyticsRecorder");
            // The static installExceptionHandler receives the context, app name, app version and
            // tracking id in that order.
            Method installExceptionHandler = externalRecorderClazz.getMethod
                    ("installExceptionHandler", Context.class, String.class, String.class, String
                            .class);
            installExceptionHandler.invoke(null, context, MobileLocalNews.getAppName(),
                    MobileLocalNews.getAppVersion(), gaTrackingId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void installSentryUnhandledExceptionHandler(
            Context context, MLNExtensionsManager extensionsManager) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(
                context.getApplicationContext());
        // Get the DSN from preferences
        String dsn = prefs.getString("100139", null);

        // Only a non-empty value under this key installs the handler; otherwise the method does
        // nothing.
        if (!Strings.isNullOrEmpty(dsn)) {
            DexClassLoader classLoader = extensionsManager.getClassLoader();
            try {
                Class<?> sentryClazz = classLoader.loadClass(
                        "com.obdaro.android.mln.session.sentry" +
                                ".SentryUncaughtExceptionHandler");
                Method installExceptionHandler = sentryClazz.getMethod
                        ("installExceptionHandler", Context.class, String.class, String.class,
                                String.class, String.class);
                // Argument order must match the looked-up signature: context, DSN, app id, app
                // name, version. A failure is logged as an error and not rethrown.
                installExceptionHandler.invoke(null, context, dsn, MobileLocalNews.getAppId(),
                        MobileLocalNews.getAppName(), MobileLocalNews.getAppVersion());
            } catch (Exception e) {
                Log.e(TAG, "Unable to install Sentry exception handler", e);
            }
        }
    }

    /**
     * Retrieve the {@link MLNSession}, returning the cached instance if there is one and
     * otherwise restoring the most recent session
     *
     * @param context this is used to retrieve the preferences and the recorders
     * @return a {@link MLNSession} which could be new or existing
     */
    public static MLNSession getExistingInstance(Context context) {
        synchronized (sCreationLock) {
            // On first use, builds with reuse enabled and attaches recorders to the given context.
            // Later calls return the cached object whatever context is passed, and start is not
            // called on this path.
            if (null == sInstance) {
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);
                Log.d(TAG, "Existing Instance: Restored session instance " + sInstance
                        .getSessionId());
            } else {
                Log.d(TAG, "Existing Instance: Using cached session instance " + sInstance
                        .getSessionId());
            }
            return sInstance;
        }
    }

    /**
     * Retrieve a session, this method will ensure a new session and not restore a previous session
     * @param context this is used to retrieve the preferences and the recorders
     * @return a new {@link MLNSession}
     */
    public static MLNSession getNewInstance(Context context) {
        synchronized (sCreationLock) {
            // Replaces the cached instance on every call. The new session is then started, which
            // calls startSession on each recorder; attachToContext is not called here.
            sInstance = buildInstance(context, false);
            Log.d(TAG, "New Instance: Created all new instance " + sInstance.getSessionId());
            sInstance.start(context);
        }
        return sInstance;
    }

    public void addRecorder(EventRecorder recorder){
        mRecorders.add(recorder);
    }
    /**
     * Attach all the EventRecorders tied to this class to the given context.
     */
    public void attachToContext(Context context) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                // Each recorder receives the app name and version captured when the session was
                // constructed.
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    /**
     * End the session and notify all recorders
     * @param context A {@link Context} to be used by the method. In most cases this should be
     *                the application context
     */
    public void end(Context context) {
        // The end time is stamped before recorders are notified, so any recorder reading
        // getEndDate or getDuration from this session sees the final values.
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        // Counts come from the counting recorder, so they reflect only calls dispatched through
        // this instance's recorder list.
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }


    public Clock getClock() {
        return mClock;
    }

    /**
     * Package-private. Replacing the clock changes the time used by later updateEndTime calls and
     * by isExpired.
     */
    void setClock(Clock clock) {
        mClock = clock;
    }

    @Override
    public org.joda.time.Duration getDuration() {
        return mInfo.getDuration();
    }

    @Override
    public LocalDateTime getEndDate() {
        return mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory() {
        return mEventFactory;
    }

    @Override
    public int getInterstitialsViewed() {
        return mCountingRecorder.getInterstitialsViewed();
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public LocalDateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    public boolean isExpired() {
        // Both times are read as UTC so they are compared on one scale. For example, an end time
        // of 10:00:00 and a now of 10:10:01 give 601000 ms, above 600000, so the session is
        // expired; exactly 10:10:00 gives 600000 and is not. An end time later than now yields a
        // negative gap and is not expired.
        DateTime now = mClock.now().toDateTime(DateTimeZone.UTC);
        LocalDateTime lastActive = mInfo.getEndDate();
        DateTime paused = lastActive.toDateTime(DateTimeZone.UTC);
        org.joda.time.Duration away = new org.joda.time.Duration(paused, now);
        return away.getMillis() > APP_TIMEOUT_LENGTH;
    }

    /**
     * Persist the session information out to the disk using the application executor.
     *
     * @param context the {@link Context} of the caller
     */

    public void queueStore(Context context) {
        ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext())
                .getSharedExecutor();
        // With no executor, or one already shut down, the store is skipped rather than submitted,
        // since a shut-down executor rejects new tasks.
        if(execServ == null || execServ.isShutdown()){
            //it is okay not to store the session
            return;
        }
        // The persister holds the current mInfo object itself and serializes it when it runs, so
        // changes made between this call and the run are included.
        Runnable runnable = new SessionPersister(context, DataUtils.gson(), mInfo);
        execServ.submit(runnable);
    }


    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been created
     */
    public void recordActivityCreated(Activity activity) {
        // Recorders are notified first; then an ActivityEvent carrying the activity's canonical
        // class name is posted to the service bus, if one is set.
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.CREATED);
    }

    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been destroyed
     */
    public void recordActivityDestroyed(Activity activity) {
        // Same order as the other lifecycle methods: every recorder first, then the DESTROYED
        // notice on the bus.
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.DESTROYED);
    }

    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been paused
     */
    public void recordActivityPaused(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.PAUSED);
    }

    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been resumed
     */
    public void recordActivityResumed(Activity activity) {
        // Unlike recordEvent, lifecycle callbacks do not move the session end time, so they do not
        // delay isExpired.
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.RESUMED);
    }

    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been started
     */
    public void recordActivityStarted(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.STARTED);
    }

    /**
     * Transmit to all {@link EventRecorder} instance.
     * @param activity The activity that has been stopped
     */
    public void recordActivityStopped(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
        notifyBusOfActivityEvent(activity.getClass().getCanonicalName(),
                ActivityEvent.Action.STOPPED);
    }

    public void recordEvent(Event event) {
        // Every event counts as activity: the end time moves to now before dispatch, which resets
        // the ten-minute expiry window.
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }
    }

    public void recordScreenChange(String screenName) {
        // Like recordEvent, the end time is refreshed first. Recorders then receive the
        // SessionInfo itself, not this session, together with the screen name.
        mInfo.updateEndTime(mClock);

        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onScreenChange(mInfo, screenName);
            }
        }
    }

    private void notifyBusOfActivityEvent(String activityName, ActivityEvent.Action action) {

        // Without a bus nothing is built or posted; with one, the event is posted on the caller's
        // thread.
        if (mServiceBus != null) {
            ActivityEvent notifier = ActivityEvent.builder().action(action).activityName
                    (activityName).build();
            mServiceBus.post(notifier);
        }

    }

    public void removeRecorder(EventRecorder recorder){
        // Removes the first recorder equal to the argument. If the counting recorder is removed,
        // the counter getters keep returning their last values.
        mRecorders.remove(recorder);
    }

    public void setDebugMode(boolean on) {
        mDebugMode = on;
    }

    /**
     * Start the session and notify all recorders.
     *
     * @param context {@link Context} of caller
     */
    public void start(Context context) {
        // Moving the end time to now first means a reused session with an old end time is not
        // reported as expired right after starting.
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    /**
     * Null only if PaywallFactory returned null for the stored type, since buildInstance always
     * assigns it.
     */
    public Paywall getPaywall() {
        return mPaywall;
    }

    /**
     * Writes one SessionInfo as JSON to the file that the SessionInfo names. Weak references let
     * the context and Gson be collected before the task runs, in which case run does nothing.
     */
    private static class SessionPersister implements Runnable {

        private SessionInfo mInfo;
        private WeakReference<Context> wContext;
        private WeakReference<Gson> wGson;

        public SessionPersister(final Context context, final Gson gson,
                                final SessionInfo info) {
            // Keeps the application context, so the weak reference points at a long-lived object
            // rather than a short-lived activity.
            wContext = new WeakReference<Context>(context.getApplicationContext());
            wGson = new WeakReference<Gson>(gson);
            mInfo = info;
        }

        @Override
        public void run() {
            final Context context = wContext.get();
            final Gson gson = wGson.get();
            if (null == context || null == gson || null == mInfo) {
                return;
            }

            // The file and any missing parent directories are created first. If that throws, the
            // failure is logged and the write below is still attempted.
            final File sessionInfoFile = mInfo.getSessionInfoFile(context);
            if (!sessionInfoFile.exists()) {
                try {
                    final File parentDir = sessionInfoFile.getParentFile();
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    sessionInfoFile.createNewFile();
                } catch (IOException e) {
                    Log.d(TAG, "Could not create session file!", e);
                }
            }
            // Opening without append truncates the file, so each store fully replaces the
            // previous JSON; the stream is closed even when writing fails.
            try (FileOutputStream fos = new FileOutputStream(sessionInfoFile)) {
                // Gson serializes mInfo's fields as they stand when the task runs, not as they
                // were when queueStore was called.
                String json = gson.toJson(mInfo);
                OutputStreamWriter osr = new OutputStreamWriter(fos);
                osr.write(json);
                osr.flush();
                osr.close();
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                // Write failures are only printed; the session keeps running, and a later
                // queueStore rewrites the whole file.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
