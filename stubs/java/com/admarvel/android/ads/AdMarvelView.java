// Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads); ad services are not rebuilt.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Banner view for an AdMarvel site. It never fills: each request reports the request and then
 * the failure {@link #NO_AD_ERROR_CODE} / {@link AdMarvelUtils.ErrorReason#NO_AD_FOUND} to the
 * listener on the main thread.
 */
public class AdMarvelView extends View {
    public static final int NO_AD_ERROR_CODE = 204;

    /** Receives the results and events of the view's ads. */
    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView adMarvelView, String url);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);
    }

    private AdMarvelViewListener mListener;

    public AdMarvelView(Context context) {
        super(context);
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    public void requestNewAd(String siteId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestAd(AdMarvelView.this);
                    mListener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_ERROR_CODE,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }
}
