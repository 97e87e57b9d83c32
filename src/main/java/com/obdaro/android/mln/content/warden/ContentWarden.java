/*
 * Loads the app settings and then the navigation index in one background task started by the
 * constructor, and keeps the parsed categories in a volatile field that is written on the main
 * thread. Subcategory content is loaded per request through SubcategoryLoadingCallable on the
 * shared executor, and results go into a concurrent map keyed "catId.subcatId", keeping whichever
 * result has the later update time. After each successful load, the time its request was made is
 * stored in shared preferences and handed to the next load of that subcategory. Navigation stays
 * absent until the index has been fetched and parsed, so callers must handle its absence.
 */
package com.obdaro.android.mln.content.warden;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.NavigationEvent;
import com.obdaro.android.mln.bus.content.SubcategoryContentEvent;
import com.obdaro.android.mln.content.SubcategoryLoadingCallable;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Owns the app's settings, navigation and subcategory content. At construction it loads the
 * settings and then the navigation index on the shared executor; content is loaded on request.
 * Every event goes out on the content bus on the main thread.
 */
public class ContentWarden {
    private static final String TAG = ContentWarden.class.getSimpleName();
    /**
     * Keys are this prefix plus contentKey, e.g. "ContentWarden.LAST_ACCESS.3.7" for category 3
     * and subcategory 7; clearAllLastAccesssedPrefs finds them by this prefix.
     */
    private static final String LAST_ACCESS_PREFIX = TAG + ".LAST_ACCESS.";
    /**
     * Each settings or navigation fetch waits at most eight seconds; a slower one ends in a
     * TimeoutException, which the loaders catch and log.
     */
    private static final long REQUEST_TIMEOUT_MS = 8000;

    private final Context mContext;
    private final ResourceManager mResourceManager;
    private final Bus mBus;
    private final ListeningExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets Futures.addCallback run the content callbacks on the main thread by posting them to the
     * handler, so Otto subscribers receive content events there.
     */
    private final Executor mMainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mMainHandler.post(command);
        }
    };
    /**
     * Keyed by contentKey, with one entry per subcategory; an entry is replaced only by a result
     * that is at least as new.
     */
    private final Map<String, VersionedSubcategoryContent> mContent = new ConcurrentHashMap<>();
    /**
     * Null until the first index is parsed; volatile so that readers on other threads see the list
     * assigned on the main thread.
     */
    private volatile ImmutableList<Category> mNavigation;

    public ContentWarden(Context context, ResourceManager resourceManager, Bus bus) {
        mContext = Preconditions.checkNotNull(context);
        mResourceManager = Preconditions.checkNotNull(resourceManager);
        mBus = Preconditions.checkNotNull(bus);
        // The context's application must be MobileLocalNews, or this cast throws
        // ClassCastException.
        mExecutor = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();
        // Settings must come first because loadNavigation reads the index URL from preferences,
        // and hasSettings treats that key as written when settings are applied; running both in
        // one task keeps that order.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadSettings();
                loadNavigation();
            }
        });
    }

    /**
     * Removes the last access time of every subcategory.
     */
    public static void clearAllLastAccesssedPrefs(Context context) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(LAST_ACCESS_PREFIX)) {
                editor.remove(key);
            }
        }
        // commit writes synchronously, unlike the apply used elsewhere, so the keys are gone when
        // this returns.
        editor.commit();
    }

    /**
     * True once settings have been applied, in this run or an earlier one.
     */
    public boolean hasSettings() {
        return MobileLocalNews.getSharedPreferences(mContext).contains(AppSettings.CONTENT_FEEDS_INDEX_URL);
    }

    public Optional<ImmutableList<Category>> getNavigation() {
        return Optional.fromNullable(mNavigation);
    }

    public Optional<Category> getCategory(String catId) {
        // Reads the field into a local once, so the loop sees one list even if navigation is
        // replaced meanwhile; the result is absent before navigation loads or when no id matches.
        ImmutableList<Category> navigation = mNavigation;
        if (navigation != null) {
            for (Category category : navigation) {
                if (category.getId().equals(catId)) {
                    return Optional.of(category);
                }
            }
        }
        return Optional.absent();
    }

    public Optional<Subcategory> getSubcategory(String catId, String subcatId) {
        // Absent when the category is unknown or none of its subcategories has subcatId; when ids
        // repeat, the first match wins.
        Optional<Category> category = getCategory(catId);
        if (category.isPresent()) {
            for (Subcategory subcategory : category.get().getSubcategories()) {
                if (subcategory.getId().equals(subcatId)) {
                    return Optional.of(subcategory);
                }
            }
        }
        return Optional.absent();
    }

    /**
     * The newest content loaded for the subcategory, if any.
     */
    public Optional<VersionedSubcategoryContent> getContent(String catId, String subcatId) {
        return Optional.fromNullable(mContent.get(contentKey(catId, subcatId)));
    }

    /**
     * Loads the subcategory's content on the shared executor and posts UPDATE_STARTED, then
     * UPDATED, UNCHANGED or FAILED, then UPDATE_FINISHED.
     */
    public void requestContent(Subcategory subcategory) {
        // The subcategory must come from a Category; one built alone has a null parent, and this
        // line then throws.
        final String catId = subcategory.getParent().getId();
        final String subcatId = subcategory.getId();
        final String key = contentKey(catId, subcatId);
        // The previous content, or EMPTY_CONTENT for a first load, is handed to the loader and is
        // later compared by checksum to choose UNCHANGED or UPDATED.
        final VersionedSubcategoryContent existing = getContent(catId, subcatId)
                .or(VersionedSubcategoryContent.EMPTY_CONTENT);
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        final String accessKey = LAST_ACCESS_PREFIX + key;
        // Absent on the first request for this subcategory, or after clearAllLastAccesssedPrefs,
        // so the loader can tell there was no earlier access.
        Optional<Long> lastAccess = prefs.contains(accessKey)
                ? Optional.of(prefs.getLong(accessKey, 0L)) : Optional.<Long>absent();
        // Taken before loading starts and stored only on success, so the recorded time is when the
        // request was made, not when it finished.
        final long accessTime = MobileLocalNews.getClock().timestamp();

        // Posted through the main handler before the task is submitted; the callback is queued on
        // the same handler only after the task completes, so UPDATE_STARTED always arrives first.
        post(new SubcategoryContentEvent(SubcategoryContentEvent.Kind.UPDATE_STARTED, catId, subcatId,
                Optional.<VersionedSubcategoryContent>absent()));
        ListenableFuture<VersionedSubcategoryContent> future = mExecutor.submit(
                new SubcategoryLoadingCallable(subcategory, existing, mResourceManager, lastAccess));
        Futures.addCallback(future, new FutureCallback<VersionedSubcategoryContent>() {
            @Override
            public void onSuccess(VersionedSubcategoryContent result) {
                prefs.edit().putLong(accessKey, accessTime).apply();
                VersionedSubcategoryContent current = mContent.get(key);
                // Keeps the newer result: an older one, e.g. from a slower overlapping request, is
                // dropped, while an equal update time replaces the stored entry.
                if (current == null || !result.getUpdateTime().isBefore(current.getUpdateTime())) {
                    mContent.put(key, result);
                }
                // The kind compares against the content present when this request began, yet the
                // event carries the map's entry, which may be a newer result than this one.
                SubcategoryContentEvent.Kind kind = result.getChecksum().equals(existing.getChecksum())
                        ? SubcategoryContentEvent.Kind.UNCHANGED : SubcategoryContentEvent.Kind.UPDATED;
                mBus.post(new SubcategoryContentEvent(kind, catId, subcatId, Optional.of(mContent.get(key))));
                // UPDATE_FINISHED follows the result event on both paths.
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "Loading content of " + key + " failed: " + t);
                // A failure leaves both the stored content and the last access time as they were.
                mBus.post(new SubcategoryContentEvent(SubcategoryContentEvent.Kind.FAILED, catId, subcatId,
                        Optional.<VersionedSubcategoryContent>absent()));
                finish();
            }

            private void finish() {
                mBus.post(new SubcategoryContentEvent(SubcategoryContentEvent.Kind.UPDATE_FINISHED, catId, subcatId,
                        Optional.<VersionedSubcategoryContent>absent()));
            }
        }, mMainExecutor);
    }

    private static String contentKey(String catId, String subcatId) {
        // E.g. category "3" and subcategory "7" give "3.7".
        return catId + "." + subcatId;
    }

    /**
     * Used only for the start event, because requestContent may run off the main thread; the
     * callbacks already run on the main thread and call mBus.post directly.
     */
    private void post(final Object event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBus.post(event);
            }
        });
    }

    /**
     * The settings come from the settings_url resource, or from the tester's host when the tester
     * override is on.
     */
    private String getSettingsUrl() {
        String url = mContext.getString(R.string.settings_url);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        if (prefs.getBoolean(AdvancedSettingsFragment.PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE, false)) {
            String host = prefs.getString(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE, null);
            if (host != null && !host.isEmpty()) {
                // Only the authority is swapped, and scheme, path and query stay as they are; e.g.
                // a stored host with a port replaces both the host and the port of settings_url.
                url = Uri.parse(url).buildUpon().encodedAuthority(host).build().toString();
            }
        }
        return url;
    }

    private ResourceResponse request(String url) throws Exception {
        // Blocks the calling thread; its only callers are the loaders run by the constructor's
        // executor task.
        return mResourceManager.requestResource(url).get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void loadSettings() {
        String url = getSettingsUrl();
        try {
            ResourceResponse response = request(url);
            // A failed fetch leaves previously stored settings in place, so navigation may still
            // load from an index URL stored in an earlier run.
            if (response.hadError()) {
                Log.w(TAG, "Unable to load settings from " + url);
                return;
            }
            AppSettings settings = new AppSettings(mContext);
            // Applying is skipped when shouldUpdateSettingsIndex rejects the checksum; the
            // checksum is stored only after update returns without throwing, so an update that
            // throws is not marked as applied.
            if (settings.shouldUpdateSettingsIndex(response.getChecksum())) {
                settings.update(response.getInputStream());
                settings.storeSettingsIndexChecksum(response.getChecksum());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed applying settings from " + url, e);
        }
    }

    private void loadNavigation() {
        String url = MobileLocalNews.getSharedPreferences(mContext).getString(AppSettings.CONTENT_FEEDS_INDEX_URL, null);
        // Null means settings were never applied in this run or before; navigation then stays
        // absent for this instance, because only the constructor starts loading.
        if (url == null) {
            Log.w(TAG, "No navigation index url, settings were never loaded");
            return;
        }
        try {
            ResourceResponse response = request(url);
            if (response.hadError()) {
                Log.w(TAG, "Unable to load navigation from " + url);
                return;
            }
            // Parsing happens on the executor, and only the finished list is handed to the main
            // thread.
            final ImmutableList<Category> navigation = parseNavigation(response.getInputStream());
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field and the event are set together on the main thread, so a
                    // NavigationEvent subscriber sees getNavigation return the same list.
                    mNavigation = navigation;
                    mBus.post(new NavigationEvent(navigation));
                }
            });
        } catch (Exception e) {
            // Timeouts, fetch errors and malformed JSON all end here: each is logged and
            // navigation is left as it was.
            Log.e(TAG, "Failed loading navigation from " + url, e);
        }
    }

    /**
     * Reads the gzip JSON index {"categories":[{"id","name","type","subcategories":[{"id","name",
     * "type","path"}]}]}. An unknown subcategory type reads as UNKNOWN.
     */
    static ImmutableList<Category> parseNavigation(InputStream stream) throws IOException {
        // The stream must be gzip; a missing key makes Gson's get return null, and the call on it
        // throws, so one bad entry fails the whole index instead of being skipped.
        try {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(new GZIPInputStream(stream), StandardCharsets.UTF_8)).getAsJsonObject();
            ImmutableList.Builder<Category> categories = ImmutableList.builder();
            for (JsonElement catElement : root.getAsJsonArray("categories")) {
                JsonObject cat = catElement.getAsJsonObject();
                List<Subcategory> subcategories = new ArrayList<>();
                for (JsonElement subElement : cat.getAsJsonArray("subcategories")) {
                    JsonObject sub = subElement.getAsJsonObject();
                    subcategories.add(new Subcategory(sub.get("id").getAsString(), sub.get("name").getAsString(),
                            subcategoryType(sub.get("type").getAsString()), sub.get("path").getAsString()));
                }
                // Building the Category sets each subcategory's parent, which requestContent needs
                // later.
                categories.add(new Category(cat.get("id").getAsString(), cat.get("name").getAsString(),
                        cat.get("type").getAsInt(), subcategories));
            }
            return categories.build();
        } finally {
            // Closes the stream on both success and failure.
            IOUtils.closeQuietly(stream);
        }
    }

    private static Subcategory.SubcategoryType subcategoryType(String name) {
        for (Subcategory.SubcategoryType type : Subcategory.SubcategoryType.values()) {
            // Case is ignored, so "article" and "Push" map to ARTICLE and PUSH; anything else ends
            // as UNKNOWN.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return Subcategory.SubcategoryType.UNKNOWN;
    }
}
