package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.widget.AbsListView;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Follows which positions of an article stream are on screen and keeps the ads placed in it, by
 * their position in the stream. Tells its observer each time no ad is left on screen, suggests
 * where the next ad goes (below what is on screen) and refuses an ad too close to another.
 */
public class StreamScrollingAdManager implements AbsListView.OnScrollListener {
    private static final String TAG = StreamScrollingAdManager.class.getSimpleName();
    /**
     * Fewest positions from one ad to the next.
     */
    static final int MIN_AD_SPACING = 4;

    /**
     * Told when the stream shows no ad any more.
     */
    public interface VisibleAdObserver {
        void onNoAdsVisible();
    }

    private final Context mContext;
    private final VisibleAdObserver mObserver;
    private final String mCategoryId;
    private final String mSubcategoryId;
    private final TreeMap<Integer, StreamItem> mAds = new TreeMap<Integer, StreamItem>();

    private int mFirstVisible = 0;
    private int mLastVisible = -1;
    private boolean mVisibleToUser = false;
    private boolean mAdVisible = false;

    public StreamScrollingAdManager(Context context, VisibleAdObserver observer, String categoryId, String subcategoryId) {
        mContext = context;
        mObserver = observer;
        mCategoryId = categoryId;
        mSubcategoryId = subcategoryId;
    }

    /**
     * The stream was shown to or hidden from the user. On showing, the observer is told if no ad
     * is on screen.
     */
    public void changeVisibility(AbsListView view, boolean visible) {
        mVisibleToUser = visible;
        updateVisiblePositions(view.getFirstVisiblePosition(), view.getLastVisiblePosition(), visible);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateVisiblePositions(firstVisibleItem, firstVisibleItem + visibleItemCount - 1, false);
    }

    private void updateVisiblePositions(int first, int last, boolean becameVisible) {
        mFirstVisible = first;
        mLastVisible = last;
        if (!mVisibleToUser) {
            return;
        }
        final SortedMap<Integer, StreamItem> visibleAds = last < first
                ? ImmutableSortedMap.<Integer, StreamItem>of() : mAds.subMap(first, last + 1);
        for (StreamItem ad : visibleAds.values()) {
            if (ad instanceof AdagogoStreamAdSupplier.AdagogoStreamItem) {
                ((AdagogoStreamAdSupplier.AdagogoStreamItem) ad).shown(mContext);
            }
        }
        final boolean adVisible = !visibleAds.isEmpty();
        if (!adVisible && (mAdVisible || becameVisible)) {
            Log.d(TAG, "no ads visible in " + mCategoryId + "/" + mSubcategoryId);
            mObserver.onNoAdsVisible();
        }
        mAdVisible = adVisible;
    }

    /**
     * The first position below the visible ones that is far enough from the ads already placed.
     */
    public int getSuggestedAdPosition() {
        int position = mLastVisible + 1;
        if (!mAds.isEmpty()) {
            position = Math.max(position, mAds.lastKey() + MIN_AD_SPACING);
        }
        return position;
    }

    /**
     * Places the ad at the position unless another ad is fewer than MIN_AD_SPACING positions away.
     *
     * @return whether the ad was placed
     */
    public boolean placeAd(int position, StreamItem ad) {
        final Integer before = mAds.floorKey(position);
        final Integer after = mAds.ceilingKey(position);
        if ((before != null && position - before < MIN_AD_SPACING)
                || (after != null && after - position < MIN_AD_SPACING)) {
            return false;
        }
        mAds.put(position, ad);
        return true;
    }

    /**
     * The placed ads by stream position, in ascending order.
     */
    public Map<Integer, StreamItem> getAds() {
        return ImmutableSortedMap.copyOf(mAds);
    }
}
