package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.bus.content.SubcategoryContentEvent;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Shows a subcategory's articles in a list view inflated from getRefreshableViewLayoutId(). The
 * list is set up once content is present and refreshed on each content update; while there are no
 * articles the empty-content message shows.
 */
public abstract class RefreshableSubcategoryBaseFragment<T extends AbsListView> extends SubcategoryContentBaseFragment
        implements AdagogoStreamAdSupplier.AdTarget {
    private T mRefreshableView;
    private TextView mEmptyView;
    private boolean mRefreshableViewSetUp = false;

    /**
     * Registered on the content bus instead of the fragment, since the bus only finds subscriber
     * methods declared by the registered object's own class.
     */
    private final Object mContentListener = new Object() {
        @Subscribe
        public void onSubcategoryContentEvent(SubcategoryContentEvent event) {
            if (getCategoryId().equals(event.getCategoryId()) && getSubcategoryId().equals(event.getSubcategoryId())) {
                Log.d(getLoggingTag(), "content " + event.getKind());
                if (event.getKind() != SubcategoryContentEvent.Kind.UPDATE_STARTED) {
                    showContent();
                }
            }
        }
    };

    public abstract int getRefreshableViewLayoutId();

    public abstract void setupRefreshableView(AbsListView view);

    public abstract void updateRefreshableData(List<Article> data);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getActivity());
        mRefreshableView = (T) inflater.inflate(getRefreshableViewLayoutId(), root, false);
        root.addView(mRefreshableView);

        mEmptyView = new TextView(getActivity());
        mEmptyView.setGravity(Gravity.CENTER);
        mEmptyView.setText(getEmptyContentMessage());
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRefreshableViewSetUp = false;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        getNavigationActivity().getContentBus().register(mContentListener);
        if (!getCurrentContent().isEmpty()) {
            showContent();
        }
        final Subcategory subcategory = getSubcategory();
        if (subcategory != null) {
            getContentWarden().requestContent(subcategory);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getNavigationActivity().getContentBus().unregister(mContentListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRefreshableView = null;
        mEmptyView = null;
    }

    /**
     * Sets the list up on the first call, hands it the current articles on later calls, and shows
     * the empty message while there are none.
     */
    private void showContent() {
        if (mRefreshableView != null) {
            if (mRefreshableViewSetUp) {
                updateRefreshableData(getCurrentContent().getArticles());
            } else {
                mRefreshableViewSetUp = true;
                setupRefreshableView(mRefreshableView);
            }
            mEmptyView.setVisibility(getCurrentContent().isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
