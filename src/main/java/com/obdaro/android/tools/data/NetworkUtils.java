package com.obdaro.android.tools.data;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.utils.url.ModifiableURL;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * HTTP GET requests sent with the app's user agent.
 */
public final class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    private NetworkUtils() {}

    /** Opens (but does not yet send) a GET request for the URL. */
    public static HttpURLConnection getHttpConnection(ModifiableURL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
        connection.setRequestProperty("User-Agent", MobileLocalNews.getUserAgent());
        return connection;
    }

    /**
     * Requests the URL and reads away the body.
     *
     * @return the HTTP status, or -1 when the request fails
     */
    public static int getUrl(ModifiableURL url) {
        HttpURLConnection connection = null;
        try {
            connection = getHttpConnection(url);
            int status = connection.getResponseCode();
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                IOUtils.toByteArray(body);
            }
            return status;
        } catch (IOException e) {
            Log.d(TAG, "GET " + url + " failed: " + e);
            return -1;
        } finally {
            closeHttpConnectionQuietly(connection);
        }
    }

    public static void closeHttpConnectionQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
