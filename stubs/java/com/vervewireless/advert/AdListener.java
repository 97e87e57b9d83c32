// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

public interface AdListener {
    void onAdError(AdError e);

    void onAdLoaded(AdResponse adResponse);

    void onAdPageFinished();

    void onNoAdReturned(AdResponse adResponse);
}
