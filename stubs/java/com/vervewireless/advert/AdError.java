// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "AdError: " + mMessage;
    }
}
