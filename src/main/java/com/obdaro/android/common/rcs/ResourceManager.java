/*
 * Downloads a URL's body on an executor the caller supplies and pairs it with its MD5 hex
 * checksum. Any failure becomes the shared error response rather than an exception.
 * requestResource only submits fetch, and fetch does the blocking network work on the executor's
 * thread.
 */
package com.obdaro.android.common.rcs;

import android.content.Context;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Fetches remote resources with HTTP GET on the given executor.
 */
public class ResourceManager {
    private static final String TAG = ResourceManager.class.getSimpleName();

    private final ListeningExecutorService mExecutor;

    public ResourceManager(Context context, ListeningExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * Fetches the URL; the future holds the body, or {@link ResourceResponse#ERROR_RESPONSE} when
     * the request fails or the status is not 200.
     */
    public ListenableFuture<ResourceResponse> requestResource(final String url) {
        return mExecutor.submit(new Callable<ResourceResponse>() {
            @Override
            public ResourceResponse call() {
                return fetch(url);
            }
        });
    }

    private static ResourceResponse fetch(String url) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws here and ends up in the catch below as an error response.
            connection = NetworkUtils.getHttpConnection(ModifiableURL.parse(url));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Resource " + url + " answered " + connection.getResponseCode());
                return ResourceResponse.ERROR_RESPONSE;
            }
            // The whole body is read into memory before hashing, so the checksum covers exactly
            // the bytes that ResourceResponse later streams back.
            byte[] body = IOUtils.toByteArray(connection.getInputStream());
            return new ResourceResponse(body, Hashing.md5().hashBytes(body).toString());
        } catch (Exception e) {
            Log.d(TAG, "Resource " + url + " failed: " + e);
            return ResourceResponse.ERROR_RESPONSE;
        } finally {
            // Runs on both the success and the error paths; connection is still null here when
            // opening it failed.
            NetworkUtils.closeHttpConnectionQuietly(connection);
        }
    }
}
