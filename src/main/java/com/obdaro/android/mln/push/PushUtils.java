/*
 * Stores the user's push opt-in choice in shared preferences and reports it to the push
 * registration URL. optIn and optOut save the status first, then hand a RegistrationSubmitter to
 * the app's shared executor, so the network call runs off the caller's thread. The submitter fills
 * the URL's placeholders with the device token, the status and the session id. isPushEnabledForApp
 * and getOptInStatus only read preferences.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Strings;

import java.util.concurrent.Callable;

/**
 * The user's push notification choice and its registration with the push backend.
 */
public final class PushUtils {
    private static final String TAG = PushUtils.class.getSimpleName();
    /**
     * These three ints are both the stored preference values and the value sent in the _OPT_IN_
     * placeholder.
     */
    public static final int OPT_IN_UNKNOWN = 0;
    public static final int OPTED_IN = 1;
    public static final int OPTED_OUT = 2;

    private PushUtils() {
    }

    /**
     * Push is enabled for the app when the settings hold the push registration URL and project.
     */
    public static boolean isPushEnabledForApp(SharedPreferences prefs) {
        // Both settings must be non-empty; either one missing or empty turns push off for the app.
        return !Strings.isNullOrEmpty(prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null))
                && !Strings.isNullOrEmpty(prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID, null));
    }

    /**
     * @return {@link #OPTED_IN}, {@link #OPTED_OUT} or, before any choice, {@link #OPT_IN_UNKNOWN}
     */
    public static int getOptInStatus(SharedPreferences prefs) {
        return prefs.getInt(AppSettings.USER_PUSH_OPTED_IN, OPT_IN_UNKNOWN);
    }

    public static void optIn(SharedPreferences prefs, Context context, MLNSession session,
                             MobileLocalNews mln) {
        setOptInStatus(prefs, context, session, mln, OPTED_IN);
    }

    public static void optOut(SharedPreferences prefs, Context context, MLNSession session,
                              MobileLocalNews mln) {
        setOptInStatus(prefs, context, session, mln, OPTED_OUT);
    }

    /**
     * Stores the status and sends the registration state to the push registration URL.
     */
    private static void setOptInStatus(SharedPreferences prefs, Context context,
                                       MLNSession session, MobileLocalNews mln, int status) {
        // commit writes the status synchronously, so a getOptInStatus right after this call
        // already sees it.
        prefs.edit().putInt(AppSettings.USER_PUSH_OPTED_IN, status).commit();
        // The application context is passed so the queued task holds no reference to a
        // shorter-lived activity context. A missing token is sent as an empty string.
        mln.getSharedExecutor().submit(new RegistrationSubmitter(context.getApplicationContext(),
                prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null),
                prefs.getString(AppSettings.GCM_PUSH_REG_ID, ""), status, session.getSessionId()));
    }

    /**
     * Carries everything the request needs as fields captured at submit time, so it does not read
     * preferences on the worker thread.
     */
    private static class RegistrationSubmitter implements Callable<Integer> {
        private final Context mContext;
        private final String mBaseUrl;
        private final String mToken;
        private final int mStatus;
        private final String mSessionId;

        RegistrationSubmitter(Context context, String baseUrl, String token, int status,
                              String sessionId) {
            mContext = context;
            mBaseUrl = baseUrl;
            mToken = token;
            mStatus = status;
            mSessionId = sessionId;
        }

        @Override
        public Integer call() {
            try {
                // App and phone data are applied before the placeholders are replaced. Each
                // replacement changes only the first matching value.
                ModifiableURL url = ModifiableURL.parse(mBaseUrl);
                AppDataUtils.applyAppAndPhoneData(mContext, url, false);
                url.replaceFirstMatchingValue("_PUSH_TOKEN_", mToken);
                url.replaceFirstMatchingValue("_OPT_IN_", Integer.toString(mStatus));
                url.replaceFirstMatchingValue("_RUN_ID_", mSessionId);
                // The result is whatever NetworkUtils.getUrl returns.
                return NetworkUtils.getUrl(url);
            } catch (Exception e) {
                // Any failure, including parsing the base URL, is only logged, and -1 is returned.
                Log.d(TAG, "Could not send push registration: " + e);
                return -1;
            }
        }
    }
}
