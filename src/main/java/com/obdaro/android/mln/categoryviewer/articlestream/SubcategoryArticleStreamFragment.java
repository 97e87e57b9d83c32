/*
 * Shows a subcategory's articles in a list view through ArticleStreamAdapter, with ads mixed in
 * among them. setupRefreshableView creates the ad manager, the adapter and the ad suppliers, then
 * feeds the current content. updateRefreshableData converts articles to stream items and inserts
 * the ad manager's placed ads at their positions. When the ad manager reports that no ads are
 * visible, requestAd asks the supplier chain for an ad on the application executor. It then places
 * that ad on the main thread through mHandler and rebuilds the list. A pending article id given to
 * openToArticle is opened once content with articles is shown.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdSupplier;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.InMobiStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.LimitingProxyAdSupplier;
import com.obdaro.android.mln.ads.streamads.OrderedMultiAdSupplier;
import com.obdaro.android.mln.ads.streamads.ShutoffAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamScrollingAdManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.items.ArticleStreamItemContainer;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.frontpage.AlertController;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fragment that displays the articles of a subcategory as a grid of stream
 * view items, with ads placed between them.
 */
public class SubcategoryArticleStreamFragment extends RefreshableSubcategoryBaseFragment<GridView>
        implements AdapterView.OnItemClickListener, StreamScrollingAdManager.VisibleAdObserver {
    private static final String TAG = SubcategoryArticleStreamFragment.class.getSimpleName();
    /**
     * The stream has registered that we are on a low scroll event so we should
     * reload some
     * more ads if we can.
     */
    @Override
    public void onNoAdsVisible() {
        // Called by the ad manager; each call may submit one more ad request.
        requestAd();
    }

    /**
     * Created in setupRefreshableView together with mView; its getAds map is what
     * updateRefreshableData merges into the list.
     */
    private StreamScrollingAdManager mAdMgr;
    /**
     * Held weakly so the fragment does not keep a destroyed view alive; each use checks get() for
     * null.
     */
    private WeakReference<AbsListView> mView;

    /**
     * Built lazily by createAdSuppliers and reset whenever the view is set up again.
     */
    private OrderedMultiAdSupplier mAdGenerator;

    private List<StreamItem> mLastKnownAds = ImmutableList.of();

    /**
     * Article id waiting to be opened once articles are available; absent when none is pending.
     */
    private Optional<String> mOpenToArticleUuid = Optional.absent();

    private boolean mHasContent = false;

    /**
     * Create an instance of SubcategoryArticleStreamFragment to show articles in a
     * subcategory.
     *
     * @param catId    The id of the Category we are going to display
     * @param subcatId The id of the Subcategory we are going to display
     * @return An instance of SubcategoryArticleStreamFragment preloaded with the given
     * Category and subcategory ids
     */
    public static SubcategoryArticleStreamFragment newInstance(String catId, String subcatId) {
        // The ids travel in the fragment arguments, so they survive recreation of the fragment.
        final SubcategoryArticleStreamFragment f = new SubcategoryArticleStreamFragment();
        f.setArguments(SubcategoryContentBaseFragment.createArguments(catId, subcatId));
        return f;
    }

    @Override
    public String getEmptyContentMessage() {
        final Category category = getCategory();
        final String emptyMsg;
        // Only notification-type categories get their own empty message; a null category falls
        // through to the default.
        if (category != null && category.getType() == AlertController.NOTIFICATION_CATEGORY_TYPE) {
            emptyMsg = getString(R.string.no_notifications_available_message);
        } else {
            emptyMsg = super.getEmptyContentMessage();
        }
        return emptyMsg;
    }

    /**
     * Created at construction, so it posts to the looper of the thread that builds the fragment.
     */
    private Handler mHandler = new Handler();

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.categoryviewer_article_stream_layout;
    }

    public void openToArticle(String uuid) {
        // Passing null clears any pending article.
        mOpenToArticleUuid = Optional.fromNullable(uuid);
        Log.d("MlnOpen", mOpenToArticleUuid + " > SubcategoryArticleStreamFragment");
    }

    private void tryOpenPushArticle(List<Article> articles, String openArticleGuid) {
        Article foundArticle = null;
        Log.d("MlnOpen", "Begin looking for article. Scanning through list of " + articles.size() + " articles");

        // Linear scan for the first article whose guid matches case-insensitively; null or empty
        // guids are skipped, and no match opens nothing.
        for (int i = 0; i < articles.size(); i++) {
            final String articleGuid = articles.get(i).getGuid();
            Log.d("MlnOpen", "Checking if " + openArticleGuid + " equals " + articleGuid);
            if (!Strings.isNullOrEmpty(articleGuid) && articleGuid.equalsIgnoreCase(openArticleGuid)) {
                Log.d("MlnOpen", "Found it!");
                foundArticle = articles.get(i);
                break;
            }
        }

        if (foundArticle != null) {
            onArticleClicked(foundArticle);
        }
    }

    protected void onArticleClicked(Article article) {
        // The viewer gets this subcategory's URI plus the start article's guid, and is started for
        // a result with request code 1.
        final Intent i = new Intent(getActivity(), ViewArticleStreamSetActivity.class);
        final MlnUri uri = MlnUri.create(getCategoryId(), getSubcategoryId());
        i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
        i.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, article.getGuid());
        getActivity().startActivityForResult(i, 1);
    }

    private void createAdSuppliers() {
        // Builds the chain once per view: Adagogo then InMobi, each wrapped in a limiting proxy
        // whose count comes from shared preferences (default 0) and then in a shutoff-on-failure
        // wrapper.
        if (mAdGenerator == null) {
            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());

            AdSupplier adagogoGen = new AdagogoStreamAdSupplier(getActivity(), this, getApplicationExecutor());
            int adagogoLimit = prefs.getInt("100132", 0);
            adagogoGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(adagogoGen, adagogoLimit));

            AdSupplier inMobiGen = new InMobiStreamAdSupplier(getActivity());
            final int backfillLimit = prefs.getInt("100133", 0);
            inMobiGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(inMobiGen, backfillLimit));

            final List<AdSupplier> adSuppliers = ImmutableList.of(adagogoGen, inMobiGen);

            mAdGenerator = new OrderedMultiAdSupplier(adSuppliers);
        }

    }

    /**
     * Request a new ad be laid out in the stream.  This simply generates an ad
     * on the application executor and notifies the ad
     * manager that is should consider placing the ad.
     */
    private void requestAd() {
        // Does nothing unless the ad fill option enables ads in article lists.
        if (getAdNetworkFillOption().enableArticleListAds()) {
            createAdSuppliers();

            AdGeneratorCallable callable = new AdGeneratorCallable(mAdGenerator);
            // The supplier runs on the application executor, off the main thread.
            ListenableFuture<Optional<StreamItem>> items = getApplicationExecutor().submit(callable);
            Futures.addCallback(items, new FutureCallback<Optional<StreamItem>>() {
                @Override
                public void onSuccess(final Optional<StreamItem> result) {
                    if (result.isPresent()) {
                        // Placing the ad and touching the adapter are posted to the handler
                        // because views must only be changed on the UI thread.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                final int adPos = mAdMgr
                                        .getSuggestedAdPosition();
                                Log.d(TAG, "placing ad @" + adPos);
                                if (mAdMgr.placeAd(adPos,
                                        result.get())) {
                                    // The list is rebuilt only when the ad manager accepts the ad
                                    // at the suggested position.
                                    updateRefreshableData(getCurrentContent().getArticles());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed request is only logged; the next onNoAdsVisible may try again.
                    Log.d(TAG, "onFailure");

                }
            }, MoreExecutors.directExecutor());
        }

    }

    /**
     * Adapts the supplier's get call to a Callable so it can be submitted to an executor.
     */
    public static class AdGeneratorCallable implements Callable<Optional<StreamItem>> {
        private OrderedMultiAdSupplier adGenerator;

        public AdGeneratorCallable(OrderedMultiAdSupplier generator) {
            Preconditions.checkNotNull(generator);
            adGenerator = generator;
        }

        @Override
        public Optional<StreamItem> call() throws Exception {
            return adGenerator.get();
        }
    }

    @Override
    public void setupRefreshableView(AbsListView view) {
        mView = new WeakReference<AbsListView>(view);

        // The ad manager must exist before setupView, because setupView calls
        // updateRefreshableData, which reads mAdMgr.getAds.
        mAdMgr = new StreamScrollingAdManager(getActivity(), this, getCategoryId(), getSubcategoryId());

        setupView();

        mAdMgr.changeVisibility(view, isVisibleToUser());

        // Clearing first forces the suppliers to be rebuilt against the current activity for this
        // new view.
        mAdGenerator = null; // recreate it if this instance view is recreated
        createAdSuppliers();

        view.setVerticalFadingEdgeEnabled(false);
        // Image loading pauses during flings but not during ordinary scrolls, and scroll events
        // are forwarded on to the ad manager.
        view.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, mAdMgr));

    }

    private void setupView() {
        final AbsListView view = mView.get();

        if (view == null) {
            Log.d(TAG, "NO VIEW IS AVAILIABLE " + getCategoryId() + " : " + getSubcategoryId());
        } else {
            final VersionedSubcategoryContent content = getCurrentContent();

            // The adapter starts empty and is filled by the updateRefreshableData call below.
            mAdapter = new ArticleStreamAdapter(getSubcategory(), ImmutableList.<StreamItem>of());

            // transparent selector
            final ColorDrawable cd = new ColorDrawable(0);

            view.setAdapter(mAdapter);
            view.setOnItemClickListener(this);
            view.setScrollingCacheEnabled(true);

            view.getDrawingCache(true);
            view.setScrollingCacheEnabled(true);
            view.setSelector(cd);

            updateRefreshableData(content.getArticles());

            // The pending article is tried once, and only when articles exist; with no articles it
            // stays pending for a later setup.
            if (content.getArticles().size() > 0) {
                Log.d("MlnOpen", SubcategoryArticleStreamFragment.class.getSimpleName() + " received data (" + mOpenToArticleUuid + ")");

                mHasContent = true;

                if (mOpenToArticleUuid.isPresent()) {
                    tryOpenPushArticle(content.getArticles(), mOpenToArticleUuid.get());
                }

                mOpenToArticleUuid = Optional.absent();
            }
        }
    }

    @Override
    public void updateRefreshableData(List<Article> data) {
        final Context context = getActivity();
        final AbsListView view = mView.get();

        // Nothing changes when there is no activity, the data is empty, or the view has been
        // released, so the adapter keeps its previous items.
        if (context != null && !data.isEmpty() && view != null) {
            if (view.getAdapter() == null) {
                view.setAdapter(mAdapter);
            }

            List<StreamItem> streamItems = ArticleStreamItemContainer.convertArticles(getActivity(), getCategoryId(), getSubcategoryId(), data);

            Map<Integer, StreamItem> ads = mAdMgr.getAds();
            if (!ads.isEmpty()) {
                List<StreamItem> insertableItems = Lists.newArrayList(streamItems);
                for (Map.Entry<Integer, StreamItem> entry : ads.entrySet()) {
                    // Ads are inserted in the map's iteration order, each at its key clamped to
                    // the current size; e.g. with 10 articles, ads at 3 and 20 land at index 3 and
                    // then at index 11.
                    insertableItems.add(Math.min(insertableItems.size(), entry.getKey()), entry.getValue());
                }
                streamItems = ImmutableList.copyOf(insertableItems);
            }
            mAdapter.update(streamItems);
            mAdapter.notifyDataSetChanged();
        }
    }


    private ArticleStreamAdapter mAdapter = null;

    protected AbsListView getListView() {
        return getRefreshableView();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on anything that is not a StreamItem are ignored.
        final Object target = parent.getItemAtPosition(position);

        if (target instanceof StreamItem) {
            ((StreamItem) target).onClicked(view, getCategoryId(), getSubcategoryId(), position);
        }
    }


    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        final Subcategory subcat = getSubcategory();
        // A missing subcategory reports UNKNOWN instead of failing.
        return subcat != null ? getSubcategory().getType() : Subcategory.SubcategoryType.UNKNOWN;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before setupRefreshableView both the ad manager and mView are null, so the change is
        // applied only once the view exists.
        if (mAdMgr != null && mView.get() != null) {
            mAdMgr.changeVisibility(mView.get(), isVisibleToUser);
        }
    }

}
