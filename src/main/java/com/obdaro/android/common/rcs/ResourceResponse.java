package com.obdaro.android.common.rcs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The body of a fetched resource and its checksum (MD5 hex of the body).
 */
public class ResourceResponse {
    /** Shared answer for any failed request: no body and an empty checksum. */
    public static final ResourceResponse ERROR_RESPONSE = new ResourceResponse(new byte[0], "", true);

    private final byte[] mBody;
    private final String mChecksum;
    private final boolean mError;

    ResourceResponse(byte[] body, String checksum) {
        this(body, checksum, false);
    }

    private ResourceResponse(byte[] body, String checksum, boolean error) {
        mBody = body;
        mChecksum = checksum;
        mError = error;
    }

    public boolean hadError() {
        return mError;
    }

    public String getChecksum() {
        return mChecksum;
    }

    /** A new stream over the body on each call. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBody);
    }
}
