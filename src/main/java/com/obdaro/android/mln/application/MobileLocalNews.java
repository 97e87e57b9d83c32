/*
 * Holds process-wide static state for the app (identity strings used in the user agent, the
 * detected location and cached zip code, the test-mode flags, the clock and the root mode) and
 * builds the app-wide services once. onCreate fills the identity strings first, installs crash
 * handlers, then calls each start method. Every service getter calls its start method when the
 * future is still null and then waits on that future. Most futures are built already complete on
 * the calling thread. Only the extensions manager is built on the shared cached pool, which also
 * sets up the image loader and warms up Joda time.
 */
package com.obdaro.android.mln.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.common.Log;
import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.FrontPageRootMode;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.services.warden.ServicesWarden;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;

public class MobileLocalNews extends Application {
    public static final String TAG = MobileLocalNews.class.getSimpleName();
    /**
     * Preferences file name, derived from the simple class name, shared by getSharedPreferences
     * and the fallback path in getUuidHash.
     */
    public static final String SHARED_PREFS_NAME = MobileLocalNews.class.getSimpleName() + ".SHARED_PREFS_NAME";
    public static final String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
    public static final String LOCATION_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".LOCATION_UPDATE_ACTION";
    public static final String WEATHER_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".WEATHER_UPDATE_ACTION";


    /**
     * Pool threads are named "mln-pool-0", "mln-pool-1" and so on, which makes them easy to spot
     * in thread dumps.
     */
    private static ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("mln-pool-%d").build();
    /**
     * The cached pool has no thread limit. It is returned by getSharedExecutor, handed to
     * ResourceManager, and shut down in onTerminate.
     */
    private static ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threadFactory));
    private static Location currentDetectedLocation = null;
    /**
     * "-999" is both the initial value and the value setDetectedLocation writes, so the cached zip
     * is cleared each time a new location is stored.
     */
    private static String currentCachedZipCode = "-999";
    private static String appId = null;
    private static String appName = null;
    private static String appVersion = null;
    private static String osVersion = null;
    private static String phoneModel = null;
    private static String userAgent = null;
    /**
     * Set from the app id in setApplicationProperties; setAppId and setShowHiddenContent throw
     * IllegalStateException while it is false.
     */
    private static boolean inTestMode = false;
    private static boolean showHiddenContent = true;
    private static Clock mClock = Clock.systemClock();
    /**
     * Built on the first getMode call and kept until resetMode clears it.
     */
    private static RootMode mode = null;

    static {
        // The provider property must be set before any Joda DateTimeZone class loads, so it is set
        // in the static initializer, before the warm-up task is submitted.
        System.setProperty("org.joda.time.DateTimeZone.Provider", FastDateTimeZoneProvider.class.getCanonicalName());
        // Runs the warm-up on a pool thread so that class loading does not block whoever first
        // touches this class.
        executorService.execute(new JodaTimeIniter());
    }

    /**
     * Each future stays null until its start method runs; the getters rely on that null check to
     * start a service on demand.
     */
    private ListenableFuture<Bus> mContentBus;
    private ListenableFuture<Bus> mServicesBus;
    private ListenableFuture<ContentWarden> mContentWarden;
    private ListenableFuture<ServicesWarden> mServicesWarden;
    private ListenableFuture<ResourceManager> mResourceManager;
    private ListenableFuture<MLNExtensionsManager> mExtensionsMgr;

    /**
     * The advanced-settings override wins over the stored root id. A null, empty or FRONTPAGE_MODE
     * id gives the front-page singleton, and any other id gives a new CategoryRootMode. For
     * example, with no override and a stored "abc", the result is CategoryRootMode("abc"). The
     * result is cached, so later preference changes are ignored until resetMode runs.
     */
    public static RootMode getMode(Context context) {
        if (mode == null) {
            SharedPreferences prefs = getSharedPreferences(context);
            Optional<String> overrideMode = AdvancedSettingsFragment.getOverrideRootModeString(prefs);
            String rootCatId;
            if (overrideMode.isPresent()) {
                rootCatId = overrideMode.get();
            } else {
                rootCatId = prefs.getString("100138", null);
            }
            if (Strings.isNullOrEmpty(rootCatId) || AdvancedSettingsFragment.FRONTPAGE_MODE.equals(rootCatId)) {
                mode = FrontPageRootMode.getInstance();
            } else {
                mode = new CategoryRootMode(rootCatId);
            }
        }
        return mode;

    }

    /**
     * Clears the cached mode so the next getMode call reads the preferences again.
     */
    public static void resetMode() {
        mode = null;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getCachedZipCode() {
        return currentCachedZipCode;
    }

    public static Clock getClock() {
        // Throws IllegalStateException if the clock is null; the field starts as the system clock.
        Preconditions.checkState(mClock != null, "getClock called before clock set!");
        return mClock;
    }

    public static Location getDetectedLocation() {
        return currentDetectedLocation;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // A null context throws NullPointerException here instead of failing later inside the
        // call.
        Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context");
        return context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Must run off the main thread, because fetching the advertising id blocks. Returns the
     * advertising id, or "UNKNOWN_ID" when isAdRelated is true and the user limits ad tracking.
     * With isAdRelated false, the real id is returned even when tracking is limited. When the
     * advertising info can't be fetched, a random UUID is stored once under DA_USER_ID and reused
     * on later calls.
     */
    public static String getUuidHash(Context context, boolean isAdRelated) {
        com.obdaro.android.tools.data.Preconditions.checkNotMainThread("Unable to get UuidHash on the main thread, if this fires we'll have to do some work to throw it in the background");
        String uuidHash = null;

        AdvertisingIdClient.Info adInfo = null;
        // Each of the three failures is only logged and leaves adInfo null, which selects the
        // stored-UUID fallback below.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Log.w(TAG, "IOException while attempting to get advertising info from google play services");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.w(TAG, "Google Play Services is not available during attempt to get advertising info ConnectionResult error code = " + e.errorCode);
        } catch (GooglePlayServicesRepairableException e) {
            Log.w(TAG, "Unable to connect to google play services due to configuration issues");
        }

        if (adInfo != null) {
            if (isAdRelated && adInfo.isLimitAdTrackingEnabled()) {
                // user has limited the usage of their AdvertisingID
                uuidHash = "UNKNOWN_ID";
            } else {
                uuidHash = adInfo.getId();
            }
        } else {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            String uuid = prefs.getString("DA_USER_ID", null);
            // Only the first fallback call generates an id. commit writes synchronously, which is
            // acceptable because this method is already off the main thread.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DA_USER_ID", uuid);
                editor.commit();
            }
            uuidHash = uuid;
        }

        // The id is formatted into the log only when debug logging is enabled for this tag.
        if (Log.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d(TAG, String.format("UUID set from adInfo = %B: uuid = %s, isAdRelated = %B", adInfo != null, uuidHash, isAdRelated));
        }

        return uuidHash;
    }

    public static File getWebViewCacheDir(Context context) {
        File cacheDir = new File(context.getCacheDir(), "webview");
        // A plain file with the cache directory's name is deleted so the directory can be created
        // in its place. The mkdirs result is not checked.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            FileUtils.deleteQuietly(cacheDir);
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static boolean isInTestMode() {
        return inTestMode;
    }

    public static void setAppId(String id) {
        // Only in test mode. userAgent keeps the app id read at startup and is not rebuilt here.
        Preconditions.checkState(inTestMode, "ChangeAppId called when not in test mode!");
        appId = id;
    }

    public static void setShowHiddenContent(boolean show) {
        Preconditions.checkState(inTestMode, "Changing filtering of dead content is not allowed when not in test mode");
        showHiddenContent = show;
    }

    public static boolean showShowHiddenContent() {
        return showHiddenContent;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setCachedZipCode(String zip) {
        currentCachedZipCode = zip;
    }

    /**
     * A new location clears the cached zip code first, so a zip code from the old location is not
     * reused.
     */
    public static void setDetectedLocation(Location location) {
        setCachedZipCode("-999");
        currentDetectedLocation = location;
    }

    public ListeningExecutorService getSharedExecutor() {
        return executorService;
    }

    /**
     * The bus future is created already complete, so getUnchecked returns at once.
     */
    public Bus getContentBus() {
        if (mContentBus == null)
            startContentBus();
        return Futures.getUnchecked(mContentBus);
    }


    public Bus getServicesBus() {
        if (mServicesBus == null)
            startServicesBus();
        return Futures.getUnchecked(mServicesBus);
    }

    public ContentWarden getContentWarden() {
        // Warden must be retrieved on the main thread.  That way we ensure thread safety regarding start methods.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mContentWarden == null)
            startContentWarden();
        return Futures.getUnchecked(mContentWarden);
    }

    public ServicesWarden getServicesWarden() {
        // Warden must be retrieved on the main thread.  That way we ensure thread safety regarding start methods.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mServicesWarden == null)
            startServicesWarden();
        return Futures.getUnchecked(mServicesWarden);
    }

    public ResourceManager getResourceManager() {
        if (mResourceManager == null)
            startResourceManager();
        return Futures.getUnchecked(mResourceManager);
    }

    /**
     * Unlike the buses, this future may still be running on the pool, so the caller blocks until
     * initialize finishes. A failure surfaces as an unchecked exception from getUnchecked.
     */
    public MLNExtensionsManager getExtensionsManager() {
        if (mExtensionsMgr == null)
            startExtensionManager();
        return Futures.getUnchecked(mExtensionsMgr);
    }

    /**
     * Builds the manager on the shared pool and hands it this application. If a future already
     * exists, it is returned and nothing is resubmitted.
     */
    private ListenableFuture<MLNExtensionsManager> startExtensionManager() {
        if (mExtensionsMgr == null) {
            Callable<MLNExtensionsManager> callable = new Callable<MLNExtensionsManager>() {
                @Override
                public MLNExtensionsManager call() throws Exception {
                    Log.d(TAG, "Start Extensions Manager Classloader");
                    MLNExtensionsManager mgr = new MLNExtensionsManager();
                    mgr.initialize(MobileLocalNews.this);
                    return mgr;
                }
            };
            mExtensionsMgr = executorService.submit(callable);
        }
        return mExtensionsMgr;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // Started before anything else so STOPWATCH covers the whole startup. Guava's Stopwatch
        // throws if start is called while it is already running.
        STOPWATCH.start();
        super.onCreate();

        Log.d(TAG, "Starting Mobile Local News");

        // Runs first because the later steps and the user agent depend on appId, appVersion and
        // the other identity strings.
        setApplicationProperties();
        // Calls getExtensionsManager, which submits the manager and waits for it, so the
        // startExtensionManager call below finds it already set.
        startExceptionLogging();
        startExtensionManager();
        // The content warden starts the resource manager and content bus through their getters, so
        // the startResourceManager and startContentBus calls below find them already set.
        startContentWarden();
        startServicesWarden();
        startResourceManager();
        startContentBus();
        startServicesBus();
        startImageCache();
    }

    @Override
    public void onTerminate() {
        // shutdownNow interrupts running pool tasks and drops queued ones before the application
        // is torn down.
        executorService.shutdownNow();
        super.onTerminate();

    }

    private void setApplicationProperties() {
        getContentResolver();
        SharedPreferences prefs = getSharedPreferences(this);

        appId = getString(R.string.app_id);
        // A stored "name" preference overrides the app-name resource.
        appName = prefs.getString("name", getString(R.string.app_name));
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure reading the package info, not only a missing package, leaves the version
            // as "Unknown".
            appVersion = "Unknown";
        }
        osVersion = MoreObjects.firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");
        // Removes every non-word character; for example, "Pixel 4a (5G)" becomes "Pixel4a5G". The
        // result is then cut to at most 30 characters.
        String devDesc = MoreObjects.firstNonNull(Build.MODEL, "UnknwonModel").replaceAll("\\W", "");
        if (devDesc.length() > 30) {
            devDesc = devDesc.substring(0, 30);
        }
        try {
            devDesc = URLEncoder.encode(devDesc, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        phoneModel = devDesc;
        // For example, with model "M", OS "O", version "V" and app id "A", the result is
        // "Mozilla/5.0 (Android; M; O) MLN/V (A)".
        userAgent = String.format("Mozilla/5.0 (Android; %1$s; %2$s) MLN/%3$s (%4$s)", devDesc, osVersion, appVersion, appId);

        // TESTER app
        inTestMode = "1042".equals(appId);
        // The tester build starts with hidden content turned off; setShowHiddenContent can change
        // this later.
        if (inTestMode) {
            showHiddenContent = false;
        }
    }

    private ListenableFuture<Bus> startContentBus() {
        if (mContentBus == null) {
            Log.d(TAG, "Start Content Bus thread:" + Thread.currentThread());
            // ThreadEnforcer.MAIN makes Otto reject register and post calls made off the main
            // thread.
            mContentBus = Futures.immediateFuture(new Bus(ThreadEnforcer.MAIN, "MLN-Content"));
        }
        return mContentBus;
    }

    private ListenableFuture<Bus> startServicesBus() {
        if (mServicesBus == null) {
            Log.d(TAG, "Start Services Bus thread:" + Thread.currentThread());
            mServicesBus = Futures.immediateFuture(new Bus(ThreadEnforcer.MAIN, "MLN-Services"));
        }
        return mServicesBus;
    }

    private ListenableFuture<ContentWarden> startContentWarden() {
        // The check runs before the null test, so even a call that would return the existing
        // future must be made on the main thread.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mContentWarden == null) {
            Log.d(TAG, "startContentWarden thread:" + Thread.currentThread());
            // Needs the resource manager and content bus; their getters create them first if they
            // are still null.
            mContentWarden = Futures.immediateFuture(new ContentWarden(getApplicationContext(), getResourceManager(), getContentBus()));
        }
        return mContentWarden;
    }

    private ListenableFuture<ServicesWarden> startServicesWarden() {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mServicesWarden == null) {
            Log.d(TAG, "startServicesWarden thread:" + Thread.currentThread());
            // Depends only on the services bus, which getServicesBus creates if needed.
            mServicesWarden = Futures.immediateFuture(new ServicesWarden(getApplicationContext(), getServicesBus()));
        }
        return mServicesWarden;
    }

    private void startExceptionLogging() {
        String errorTrackerId = getResources().getString(R.string.google_analytics_tracker_for_crashes);
        // Both handlers receive the extensions manager. Fetching it here blocks onCreate on the
        // main thread until the manager finishes initializing on the pool.
        MLNSession.installGoogleAnalyticsUnhandledExceptionHandler(this, getExtensionsManager(), errorTrackerId);
        MLNSession.installSentryUnhandledExceptionHandler(this, getExtensionsManager());
    }

    /**
     * Submits the image loader setup to the pool and does not wait for it. The memory cache holds
     * 6 * 1024 * 1024 = 6,291,456 bytes, and 24 * 60 = 1440 is passed as the maximum disc file
     * age. Four loader threads run one step below normal priority (Thread.NORM_PRIORITY - 1 = 4).
     * LIFO order serves the newest requests first.
     */
    private void startImageCache() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                File cacheDir = StorageUtils.getIndividualCacheDirectory(context);
                ImageLoader imageLoader = ImageLoader.getInstance();
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                        .threadPoolSize(4)
                        .threadPriority(Thread.NORM_PRIORITY - 1)
                        .memoryCache(new UsingFreqLimitedMemoryCache(6 * 1024 * 1024))
                        .discCache(new LimitedAgeDiscCache(cacheDir, 24 * 60L))
                        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                        .imageDownloader(new BaseImageDownloader(context))
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                        .build();
                imageLoader.init(config);
            }
        };
        executorService.submit(r);
    }

    private ListenableFuture<ResourceManager> startResourceManager() {
        if (mResourceManager == null) {
            Log.d(TAG, "Starting Resource Manager thread:" + Thread.currentThread());
            // Gets the shared pool so that its background work runs on the same threads as the
            // rest of the app.
            mResourceManager = Futures.immediateFuture(new ResourceManager(getApplicationContext(), executorService));
        }
        return mResourceManager;
    }
    /**
     * Public and mutable. onCreate starts it, and other code can read the elapsed startup time
     * from it.
     */
    public static Stopwatch STOPWATCH = Stopwatch.createUnstarted();

    /**
     * Creating a LocalDateTime loads the default time zone through the provider set in the static
     * block. This fills the zone caches before the first real use.
     */
    private static class JodaTimeIniter implements Runnable {
        @Override
        public void run() {
            // prefill joda time so first time usage is not so slow
            //fill tz caches
            new LocalDateTime();
        }
    }
}
