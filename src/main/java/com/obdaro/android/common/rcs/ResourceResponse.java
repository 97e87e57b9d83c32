package com.obdaro.android.common.rcs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The body of a fetched resource and its checksum (MD5 hex of the body).
 */
public class ResourceResponse {
    /** Shared answer for any failed request: no body and an empty checksum. */
    public static final ResourceResponse ERROR_RESPONSE = new ResourceResponse(new byte[0], "");

    private final byte[] mBody;
    private final String mChecksum;

    ResourceResponse(byte[] body, String checksum) {
        mBody = body;
        mChecksum = checksum;
    }

    public boolean hadError() {
        return this == ERROR_RESPONSE;
    }

    public String getChecksum() {
        return mChecksum;
    }

    /** A new stream over the body on each call. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBody);
    }
}
