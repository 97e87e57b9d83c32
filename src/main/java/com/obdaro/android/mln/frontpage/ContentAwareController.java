package com.obdaro.android.mln.frontpage;

import android.os.Handler;
import android.os.Looper;

import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.google.common.collect.ImmutableList;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Keeps the content of a set of items coming while started: registers each item's container on
 * the content bus, asks the warden for its subcategory, and ticks the items at a fixed rate.
 */
public class ContentAwareController {
    private static final long TICK_INTERVAL_MS = 5000;

    /** Something on screen that shows one subcategory's content. */
    public interface Item {
        /** The content the item wants, or null for none. */
        @Nullable
        Request getRequest();

        /** Called every tick while the controller runs, on the main thread. */
        void onTick();
    }

    /** A subcategory to load and the container that receives its content. */
    public static class Request {
        private final Subcategory mSubcategory;
        private final NotifyingContentContainer mContainer;

        public Request(Subcategory subcategory, NotifyingContentContainer container) {
            mSubcategory = subcategory;
            mContainer = container;
        }
    }

    private final ContentWarden mWarden;
    private final Bus mBus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Request> mActiveRequests = new ArrayList<>();
    private ImmutableList<Item> mItems = ImmutableList.of();
    private boolean mStarted = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            for (Item item : mItems) {
                item.onTick();
            }
            mHandler.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    public ContentAwareController(ContentWarden warden, Bus bus) {
        mWarden = warden;
        mBus = bus;
    }

    /** Replaces the items; a running controller requests the new items' content at once. */
    public void setItems(List<? extends Item> items) {
        boolean started = mStarted;
        stop();
        mItems = ImmutableList.copyOf(items);
        if (started) {
            start();
        }
    }

    public void start() {
        mStarted = true;
        for (Item item : mItems) {
            Request request = item.getRequest();
            if (request != null) {
                mBus.register(request.mContainer);
                mActiveRequests.add(request);
                mWarden.requestContent(request.mSubcategory);
            }
        }
        mHandler.postDelayed(mTick, TICK_INTERVAL_MS);
    }

    public void stop() {
        mStarted = false;
        for (Request request : mActiveRequests) {
            mBus.unregister(request.mContainer);
        }
        mActiveRequests.clear();
        mHandler.removeCallbacks(mTick);
    }
}
