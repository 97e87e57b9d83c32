/*
 * Reports session starts and events to a metrics web service, using URL templates stored in shared
 * preferences. startSession fills one template with the new run id and the previous session's id,
 * length and coordinates. onEvent fills another template with app, phone and location data plus
 * the event's own values. Each request runs as a Callable on the application's shared executor and
 * holds the context only weakly. It returns the status from NetworkUtils.getUrl, or -1 when the
 * context is gone or anything throws.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;

/**
 * A concrete implementation of the {@link EventRecorder} which records metrics to an external server
 */
public class MLNMetricRecorder extends BaseEventRecorder {

    /**
     * Serializes onEvent calls, so reading the context and submitting the task happen together for
     * each caller.
     */
    private Object contextLock = new Object();

    public MLNMetricRecorder() {}

    @Override
    public void startSession(Context context, String siteId, String appVersion, ReadableSessionInfo newInfo) {
        super.startSession(context, siteId, appVersion, newInfo);
        // The session template comes from the preference stored under this key. Without it the
        // session cannot be reported, so this throws after the base setup has already run.
        final String baseUrl = MobileLocalNews.getSharedPreferences(context).getString("100065", null);
        if (baseUrl == null) {
            throw new IllegalArgumentException("Cannot send metric to null webservice");
        }
        SessionSubmitter submitter = new SessionSubmitter(context, baseUrl, newInfo);
        // The application object must be MobileLocalNews; any other application class throws
        // ClassCastException.
        MobileLocalNews mln = (MobileLocalNews) context.getApplicationContext();
        ExecutorService execServ = mln.getSharedExecutor();
        execServ.submit(submitter);
    }

    @Override
    public void onEvent(Event event) {
        synchronized (contextLock) {
            Context context = getContext();
            // Events that are not MLNEvent, and calls made while getContext returns null, are
            // dropped without any log.
            if (context != null && event instanceof MLNEvent) {
                ((MobileLocalNews) context).getSharedExecutor()
                        .submit(new MLNEventRecordCallable(context, (MLNEvent) event));
            }
        }
    }

    private static class MLNEventRecordCallable implements Callable<Integer> {
        private static final String TAG = MLNEventRecordCallable.class.getSimpleName();
        private WeakReference<Context> wContext = null;
        private MLNEvent mEvent = null;

        public MLNEventRecordCallable(Context context, MLNEvent event) {
            // Keeps only the application context, and weakly, so a queued task does not keep it
            // alive.
            this.wContext = new WeakReference<Context>(context.getApplicationContext());
            this.mEvent = event;
        }

        @Override
        public Integer call() throws Exception {
            final Context context = wContext.get();
            if (context == null) {
                // -1 means nothing was sent.
                return -1;
            }
            Integer status = -1;
            // Anything thrown while building or sending the request is caught and logged, which
            // leaves status at -1.
            try {
                // The event template uses a different preference key from the session template.
                String baseUrl = MobileLocalNews.getSharedPreferences(context).getString("100067", null);
                ModifiableURL url = ModifiableURL.parse(baseUrl);
                replaceMLNParams(url);
                status = NetworkUtils.getUrl(url);
            } catch (Throwable t) {
                Log.d(TAG, "mln metrics error: " + t);
            }
            return status;
        }

        /**
         * Replace the mln url with the data related to this event
         *
         * @param url
         * @throws UnsupportedEncodingException
         */
        private void replaceMLNParams(ModifiableURL url) throws UnsupportedEncodingException {
            Preconditions.checkNotNull(url);
            AppDataUtils.applyAppAndPhoneData(wContext.get(), url);
            // With no detected location, both values fall back to the same -999 sentinel as
            // SessionInfo.INVALID_LAT_LNG. Example: a fix at 40.5, -73.9 sends "40.5" and "-73.9";
            // no fix sends "-999.0" for both.
            Double lat = -999d;
            Double lng = -999d;
            Location location = MobileLocalNews.getDetectedLocation();
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
            url.replaceFirstMatchingValue("_LATITUDE_", lat.toString());
            url.replaceFirstMatchingValue("_LONGITUDE_", lng.toString());
            // The event fills its own run id, category, subcategory, selected-category and article
            // placeholders last.
            mEvent.applyToUrl(url);
        }
    }

    /**
     * Requests the metrics url filled in with the new session
     * and the data of the session before it
     */
    private static class SessionSubmitter implements Callable<Integer> {
        private static final String TAG = SessionSubmitter.class.getSimpleName();
        String mBaseUrl = null;
        ReadableSessionInfo mNewInfo = null;
        private final WeakReference<Context> wContext;

        public SessionSubmitter(final Context context, final String baseUrl, final ReadableSessionInfo newInfo) {
            mBaseUrl = baseUrl;
            mNewInfo = newInfo;
            //against memory leaks
            wContext = new WeakReference<Context>(context);
        }

        @Override
        public Integer call() {
            Integer result = -1;
            try {
                // This uses the utils ModifiableURL type, while the event task uses the one from
                // the android common package.
                com.obdaro.utils.url.ModifiableURL url = com.obdaro.utils.url.ModifiableURL.parse(this.mBaseUrl);
                /* Replace all non-context specific */
                replaceGenericParams(url, mNewInfo);
                result = NetworkUtils.getUrl(url);
            } catch (Throwable t) {
                Log.d(TAG, "Could not send session: " + t);
            }
            return result;
        }

        private void replaceGenericParams(final com.obdaro.utils.url.ModifiableURL metricsUrl, final ReadableSessionInfo newSession)
                throws UnsupportedEncodingException {
            Preconditions.checkNotNull(metricsUrl);
            AppDataUtils.applyAppAndPhoneData(wContext.get(), metricsUrl, false);
            /* Add current start session info. */
            metricsUrl.replaceFirstMatchingValue("_RUN_ID_", newSession.getSessionId());
            /* Add last session info */
            final ReadableSessionInfo old = newSession.getLastSession();
            // If there is no previous session, this sends -1 for the run id and seconds and -999
            // for each coordinate.
            if (old != null) {
                // A restored NULL_SESSION takes this branch: it sends INVALID_SESSION, 0 seconds
                // and -999.0 for each coordinate.
                double lat = old.getLatitude();
                double lng = old.getLongitude();
                Duration duration = old.getDuration();
                metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", old.getSessionId());
                // getStandardSeconds truncates, so a previous session of 90500 ms sends 90.
                metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", Long.toString(duration.getStandardSeconds()));
                metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", Double.toString(lat));
                metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", Double.toString(lng));
            } else {
                metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", "-1");
                metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", "-1");
                metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", "-999");
                metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", "-999");
            }
        }
    }
}
