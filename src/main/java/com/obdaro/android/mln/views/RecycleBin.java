package com.obdaro.android.mln.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obdaro.android.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the views it was told about and hands a recycled one out again to a caller with the same
 * context.
 */
public class RecycleBin<T extends View> {

    private static final String TAG = RecycleBin.class.getSimpleName();
    private final List<T> mViews = new ArrayList<>();
    private final List<T> mFree = new ArrayList<>();

    /** Views made for an activity that is going away are dropped, so the bin does not keep it alive. */
    public synchronized void registerNewView(T view) {
        for (T known : new ArrayList<>(mViews)) {
            Context context = known.getContext();
            if (context instanceof Activity
                    && (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations())) {
                mViews.remove(known);
                mFree.remove(known);
            }
        }
        mViews.add(view);
    }

    /** A free view made with this context, or null when there is none. */
    public synchronized T getRecycledView(Context context) {
        for (T view : mFree) {
            if (view.getContext() == context) {
                mFree.remove(view);
                return view;
            }
        }
        return null;
    }

    public synchronized void recycleView(T view) {
        if (mViews.contains(view) && !mFree.contains(view)) {
            mFree.add(view);
        }
    }

    public synchronized void dumpViewList() {
        Log.d(TAG, "views: " + mViews.size() + ", free: " + mFree.size());
    }
}
