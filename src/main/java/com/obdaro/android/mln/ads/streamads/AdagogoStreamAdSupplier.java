package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

import java.util.concurrent.Executor;

/**
 * Supplies stream ads from the app's own Adagogo ad server, one request per ad.
 */
public class AdagogoStreamAdSupplier implements AdSupplier {
    static final String PLACEMENT = "stream";

    /**
     * Where the ads are shown, sent with each request.
     */
    public interface AdTarget {
        String getCategoryId();

        String getSubcategoryId();
    }

    private final Context mContext;
    private final AdTarget mTarget;
    private final Executor mExecutor;

    /**
     * @param executor runs the impression reports of the supplied ads
     */
    public AdagogoStreamAdSupplier(Context context, AdTarget target, Executor executor) {
        mContext = context.getApplicationContext();
        mTarget = target;
        mExecutor = executor;
    }

    @Override
    public Optional<StreamItem> get() {
        final Optional<HTMLAdagogoAd> ad = HTMLAdagogoAd.request(mContext, PLACEMENT,
                mTarget.getCategoryId(), mTarget.getSubcategoryId());
        if (ad.isPresent()) {
            return Optional.<StreamItem>of(new AdagogoStreamItem(ad.get(), mExecutor));
        }
        return Optional.absent();
    }

    /**
     * An Adagogo ad in the stream: its click opens the ad's click intent; its impression is
     * reported the first time it is on screen.
     */
    public static class AdagogoStreamItem implements StreamItem {
        private final HTMLAdagogoAd mAd;
        private final Executor mExecutor;
        private boolean mShown = false;

        AdagogoStreamItem(HTMLAdagogoAd ad, Executor executor) {
            mAd = ad;
            mExecutor = executor;
        }

        @Override
        public String getId() {
            return mAd.getId();
        }

        @Override
        public Optional<String> getTitle() {
            return mAd.getTitle();
        }

        @Override
        public Optional<String> getBorderMessage() {
            return mAd.getBorderMessage();
        }

        @Override
        public Optional<String> getImageUrl() {
            return mAd.getImageUrl();
        }

        @Override
        public Optional<String> getDescription() {
            return mAd.getDescription();
        }

        @Override
        public void onClicked(View view, String catId, String subcatId, int position) {
            final Context context = view.getContext();
            context.startActivity(mAd.getClickIntent(context, mAd.getClickUrl()));
        }

        /**
         * Reports the impression once, however often the ad comes on screen.
         */
        public void shown(Context context) {
            if (!mShown) {
                mShown = true;
                mAd.shown(context, mExecutor);
            }
        }
    }
}
