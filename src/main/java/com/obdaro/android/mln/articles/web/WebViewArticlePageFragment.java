/*
 * Shows one article in a WebView page inside an activity that manages article pages. Content
 * arrives through setContent and setArticleId, and each call goes to setIfReady, which waits until
 * the article id, subcategory, non-empty content, HTML template (loaded on a background task) and
 * activity are all present. Once ready, it either loads the full template HTML for the
 * subcategory's type or, when the view already holds that type's template, passes the article to
 * the page as JSON through a JavaScript call. Web views come from a static recycle bin shared by
 * every instance and go back to it when the view is rebuilt or the fragment is destroyed. The page
 * talks back through the SignalReceiver callbacks (navigation, open, app event and ad signals),
 * and fullscreen video is attached to the activity's decor view.
 */
package com.obdaro.android.mln.articles.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.android.common.Log;
import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdSupplier;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.GeneralRecordableEvent;
import com.obdaro.android.mln.views.RecycleBin;
import com.obdaro.android.mln.web.WebUtils;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;
import com.obdaro.android.mln.web.signals.AdSignal;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.util.concurrent.Executor;

/**
 * Acts as the article page, the receiver of page signals and the video-support callback for its
 * own chrome client.
 */
public class WebViewArticlePageFragment extends Fragment implements ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {

    private static final String TAG = WebViewArticlePageFragment.class.getSimpleName();
    public static final String ARG_ARTICLE_ID = "ARTICLE_ID";
    public static final String ARG_DEBUG = "DEBUG";
    public static final String ARG_FONT_SIZE = "FONT_SIZE";

    /**
     * Static, so parked web views outlive any single fragment; onCreateView takes one from here or
     * registers a new one, and recycleWebView hands it back.
     */
    public static final RecycleBin<InternalWebView> sRecycleBin = new RecycleBin<InternalWebView>();

    private VersionedSubcategoryContent mContent;
    private Subcategory mSubcategory;
    /**
     * Absent until setArticleId is called or onResume reads ARG_ARTICLE_ID from the arguments;
     * getArticle calls get() on it, so it must be present by then.
     */
    private Optional<String> mArticleId = Optional.absent();
    private InternalWebView mWebView;
    /**
     * Keeps the article metric to at most one firing per fragment instance.
     */
    private boolean mMetricRecorded = false;
    private Resources mRes;
    private boolean mIsVisible = false; //we should not be visible until explicitly set to be visible in setUserVisibleHint
    private FrameLayout mContentLayout;

    private final WebChromeClient mChromeClient = new WebViewArticlePageChrome(this);
    private final ExtensibleWebClient mViewClient = new ExtensibleWebClient();
    /**
     * Stays null until the background task in primeArticleTemplate finishes, and setIfReady does
     * nothing while it is null.
     */
    private ArticleTemplate mTemplate = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private Bitmap mDefaultVideoPoster = null;
    private View mVideoProgressView = null;
    private FrameLayout mFullscreenContainer = null;
    /**
     * Non-null only while fullscreen video is shown; shouldOverrideBackPressed and
     * stopWebViewPlayback use it to decide whether to leave fullscreen.
     */
    private View mCustomView = null;
    private FrameLayout mCustomViewContainer;


    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebview() {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE skips the HTTP cache and fetches resources from the network each time.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(MobileLocalNews.getWebViewCacheDir(mWebView.getContext()).getAbsolutePath());

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // Takes focus on press and release when the view lacks it; returning false leaves the
        // event to the WebView for scrolling and link taps.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        // The signal extension routes page signals back to this fragment through the
        // SignalReceiver callbacks. A view created again replaces the extensions of this
        // fragment's own client.
        mViewClient.removeAllExtensions();
        MLNSignalExtension mlnSignalExtension = new MLNSignalExtension(this);
        mViewClient.addExtension(mlnSignalExtension);

        //add extension that handles Facebook authentication
        FacebookAuthExtension fbAuthExtension = new FacebookAuthExtension(this);
        mViewClient.addExtension(fbAuthExtension);

        // The chrome client blocks JavaScript dialogs and reports fullscreen video through this
        // fragment's video-support callbacks.
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mViewClient);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mDefaultVideoPoster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (!isDetached() && mVideoProgressView == null) {
            mVideoProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public void onAppEvent(AppEventSignal signal) {
        Context context = getActivity();
        if(context != null) {
            MLNSession session = MLNSession.getExistingInstance(context);
            Clock clock = session.getClock();
            GeneralRecordableEvent event = GeneralRecordableEvent.create(
                clock.timestamp(),
                signal.getEventCategory(),
                signal.getEventAction(),
                signal.getEventLabel()
            );
            session.recordEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();
        mRes = context.getResources();

        // A view created again without onDestroy first returns the earlier web view to the bin.
        if (mWebView != null) {
            recycleWebView();
        }
        mContentLayout = new FrameLayout(context);

        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        mContentLayout.addView(mCustomViewContainer);

        // The hint may have been set before the view existed, so the current value is copied here
        // instead of waiting for the next setUserVisibleHint.
        mIsVisible = getUserVisibleHint();

        // A null result means no parked view was available, so a new view is created and
        // registered so the bin can hand it out again later.
        mWebView = sRecycleBin.getRecycledView(context);
        if (mWebView == null) {
            mWebView = new InternalWebView(context);
            sRecycleBin.registerNewView(mWebView);
        } else {
            try {
                // A reused view is resumed by reflection, with any failure ignored; resumeTimers
                // restarts JavaScript timers for all web views in the app.
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e1) { }
            mWebView.resumeTimers();
        }
        mContentLayout.addView(mWebView);
        sRecycleBin.dumpViewList();

        // The template task's onPostExecute later runs setIfReady(true) on the main thread, after
        // configureWebview has set up the clients.
        primeArticleTemplate();
        configureWebview();

        return mContentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recycleWebView();
    }

    private void recycleWebView() {
        // Removing every child of the content layout detaches the web view from its parent before
        // it is parked, so another fragment can add it to its own layout.
        mContentLayout.removeAllViews();
        sRecycleBin.recycleView(mWebView);
    }

    @Override
    public void onHideCustomView() {
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity)getActivity();

        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        activity.onChildEndingFullScreen();
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        // Loads the target in this same web view, not in a separate browser.
        String url = signal.getTargetUrl();
        mWebView.loadUrl(url);
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        final Context context = getActivity();
        final Article article = getArticle().orNull();
        if(article == null || context == null) {
            return;
        }

        ImmutableList<Article> articleImmutableList = ImmutableList.copyOf(mContent.getArticles());
        Optional<Intent> oIntent = signal.getIntent(context, mSubcategory, article, articleImmutableList);
        if(oIntent.isPresent()) {
            signal.handleIntent(context, oIntent.get());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        stopWebViewPlayback();
        Activity activity = getActivity();
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).unregisterArticlePage(this);
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // Each resume resets the id from the fragment arguments, replacing any value set earlier
        // through setArticleId.
        mArticleId = Optional.of(getArguments().getString(ARG_ARTICLE_ID));
        if (activity instanceof ArticlePageManager) {
            ((ArticlePageManager) activity).registerArticlePage(this);
        }

    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity)getActivity();

        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        mFullscreenContainer = new FrameLayout(activity.getBaseContext());
        mFullscreenContainer.setBackgroundColor(0xEE000000);
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCallback = callback;
        activity.onChildGoingFullScreen();
    }

    private void recordArticleMetric() {
        // If the article cannot be found, the flag stays false, so a later visibility change or
        // load tries again.
        if (!mMetricRecorded) {
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity)getActivity();
            Optional<Article> optArticle = getArticle();

            if (optArticle.isPresent()) {
                activity.fireArticleMetric(optArticle.get());
                mMetricRecorded = true;
            }
        }
    }

    private void setIfReady(boolean forceLoad) {
        // All five conditions must hold, or the call silently does nothing; this is why
        // setContent, setArticleId and the template task each trigger it, since whichever
        // dependency arrives last starts the load.
        Context context = getActivity();
        if (mArticleId.isPresent() && mSubcategory != null && !mContent.isEmpty() && mTemplate != null && context != null) {
            Optional<Article> optArticle = getArticle();

            if (optArticle.isPresent()) {
                Article article = optArticle.get();

                // The view's tag records which subcategory type's template it last loaded, and an
                // untagged view counts as UNKNOWN. For example, a recycled view tagged ARTICLE
                // under an ARTICLE subcategory, with forceLoad false, skips the full load and
                // takes the JavaScript route below.
                Subcategory.SubcategoryType loadedSubcategoryType = MoreObjects.firstNonNull(
                    (Subcategory.SubcategoryType)mWebView.getTag(R.id.article_web_view_loaded_tag),
                    Subcategory.SubcategoryType.UNKNOWN
                );

                if(forceLoad || !mSubcategory.getType().equals(loadedSubcategoryType)) {

                    if(article != null) {
                        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
                        // The font index defaults to 0 and the link id to an empty string when the
                        // preferences hold no value.
                        int textSize = prefs.getInt("ARTICLE_FONT_SIZE_INDEX", 0);
                        String linkId = prefs.getString("linkid", "");
                        String content;
                        String baseUrl;
                        // ARTICLE and PUSH subcategories use the single-article template and base
                        // URL, and every other type uses the stream variant.
                        if(
                            mSubcategory.getType().equals(Subcategory.SubcategoryType.ARTICLE)
                            || mSubcategory.getType().equals(Subcategory.SubcategoryType.PUSH)
                        ) {

                            content = mTemplate.getDisplayableContentForArticle(
                                article,
                                textSize,
                                MobileLocalNews.isInTestMode(),
                                linkId
                            );
                            // The base URL can be overridden through preferences and falls back to
                            // the built-in default; relative resources in the template resolve
                            // against it.
                            baseUrl = prefs.getString(
                                "100122",
                                "https://s3.amazonaws.com/static.mln.obdaro.com/articleview/v1/default-template/"
                            );
                        } else {
                            content = mTemplate.getDisplayableContentForArticleStream(
                                article,
                                textSize,
                                MobileLocalNews.isInTestMode(),
                                linkId
                            );
                            baseUrl = prefs.getString(
                                "100112",
                                "https://s3.amazonaws.com/static.mln.obdaro.com/articlestreamview/v1/default-template/"
                            );
                        }
                        // The history URL is null, and the base URL gives the inline HTML an
                        // origin for its relative paths.
                        mWebView.loadDataWithBaseURL(
                                baseUrl,
                                content,
                                "text/html",
                                "utf-8",
                                null
                        );
                        Log.d("MLN_TIMER", "called load article for article: " + article.getTitle());

                        if (shouldRecordArticleMetric()) {
                            recordArticleMetric();
                        }
                    }

                    // Tagging after the load lets a later non-forced call for the same type reuse
                    // the loaded template.
                    mWebView.setTag(R.id.article_web_view_loaded_tag, mSubcategory.getType());
                } else {
                    // The template for this type is already in the view, so only the article is
                    // serialized and passed to the page's loadArticle function.
                    Gson gson = DataUtils.gson();
                    String jsonArticle = gson.toJson(article);

                    String jsCall = WebUtils.buildJsCall("loadArticle", jsonArticle);
                    mWebView.loadUrl(jsCall);
                }
            }
        }
    }

    @Override
    public void setFontSizeIndex(int index) {
        String jsCall = WebUtils.buildJsCall("setFontSize", Integer.toString(index));
        mWebView.loadUrl(jsCall);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibilityHint: "+this+" to " + isVisibleToUser);
        mIsVisible = isVisibleToUser;
        if(!isVisibleToUser) {
            stopWebViewPlayback();
        } else if (shouldRecordArticleMetric()) { // already loaded
            recordArticleMetric();
        }
    }

    @Override
    public boolean shouldOverrideBackPressed() {
        boolean override = false;
        if(mCustomView != null) {
            override = true;
            onHideCustomView();
        }

        return override;
    }

    @Override
    public void reloadContent() {
        setIfReady(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(
                "WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private boolean shouldRecordArticleMetric() {
        // Article presence is not checked here; recordArticleMetric checks it and leaves the flag
        // unset if the lookup fails.
        return mContent != null && mIsVisible && !mMetricRecorded;
    }

    private void stopWebViewPlayback() {
        if(mWebView != null) {
            Log.d(TAG, "Calling onPause on internal webview: " + this);
            try {
                // The reflective pause followed by resume interrupts what the view is playing
                // while leaving it live; a failure at any step skips the remaining calls silently.
                WebView.class.getMethod("onPause").invoke(mWebView);
                mWebView.pauseTimers(); //pauses for all webviews in this app.
                mWebView.resumeTimers(); //resumes for all webviews in this app.  We will want them resumed shortly.
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {
            }
        }
        // Ends fullscreen for the activity and the WebView, and clears mCustomView so a later back
        // press is not consumed.
        if(mCustomView != null) {
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity)getActivity();
            activity.onChildEndingFullScreen();
            if(mCustomViewCallback != null) {
                Log.d(TAG, "setUserVisibilityHint: calling onCustomViewHidden" + this);
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
        }
    }

    @Override
    public void setContent(Subcategory subcategory, VersionedSubcategoryContent content) {
        mSubcategory = Preconditions.checkNotNull(subcategory);
        mContent = Preconditions.checkNotNull(content);
        reloadContent();
    }

    @Override
    public void setArticleId(String articleId) {
        mArticleId = Optional.of(articleId);
        reloadContent();
    }

    @Override
    public String getArticleId() {
        return mArticleId.orNull();
    }

    public Optional<Article> getArticle() {
        // Throws IllegalStateException before setContent has run, and mArticleId.get() throws if
        // no id was set; otherwise the result is the lookup among the content's articles and may
        // be absent.
        Preconditions.checkState(
            mContent != null,
            "Cannot request article before content is set"
        );

        return Articles.getArticle(mArticleId.get(), mContent.getArticles());
    }

    private void primeArticleTemplate() {
        // Starts at most one fetch for each time mTemplate is null; a failed fetch is logged and
        // leaves it null, so setIfReady keeps returning early until a later view creation tries
        // again.
        if(mTemplate == null) {
            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mTemplate =  ArticleTemplate.getInstance(getActivity());
                    } catch (Exception e) {
                        Log.d(TAG, "Could not fetch article template");
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    setIfReady(true);
                }
            };
            TaskUtils.execute(task);
        }
    }

    /**
     * Cancelling the result and returning true stops the WebView from showing any dialog; the
     * page's script receives a cancel, which makes confirm return false and prompt return null.
     */
    public class WebViewArticlePageChrome extends WebBrowserChromeClient {

        public WebViewArticlePageChrome(WebBrowserChromeClient.WebViewVideoSupportCallback activity) {
            super(activity);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js alert from: " + url);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Log.d(TAG, "blocking js confirm from: " + url);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            Log.d(TAG, "blocking js prompt from: " + url);
            return true;
        }
    }

    /**
     * A distinct subclass that types the recycle bin, so the bin only holds views created here.
     */
    public static class InternalWebView extends WebView {

        public InternalWebView(Context context) {
            super(context);
        }

    }

    /**
     * Gson turns these field names into the JSON keys the page's displayAd function receives.
     */
    private static class ArticleAdInfo {
        public String id;
        public String imageUrl;
        public String adTitle;
        public String adDesc;
    }

    @Override
    public void onAdSignal(AdSignal signal) {
        if(signal.getClass().equals(AdSignal.ReadyAdSignal.class)) {
            ViewArticleStreamSetActivity activity = (ViewArticleStreamSetActivity)getActivity();
            final AdSupplier supplier = activity.createAdGenerator();
            Executor executor = activity.getApplicationExecutor();
            Log.d("NFC", "onAdSignal");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d("NFC", "onAdSignal : runnable");
                    Optional<StreamItem> oItem = supplier.get();
                    if(oItem.isPresent()) {
                        Log.d("NFC", "onAdSignal : requestingAdDisplay");
                        requestArticleDisplayAd(oItem.get());
                    }

                }
            });
        } else if(signal.getClass().equals(AdSignal.ShownAdSignal.class)) {
            Log.d("NFC", "onAdSignal : shown ad signal: " + signal);
        } else if(signal.getClass().equals(AdSignal.ClickedAdSignal.class)) {
            Log.d("NFC", "onAdSignal : click ad signal: " + signal);
        }
    }

    private void requestArticleDisplayAd(StreamItem streamItem) {
        // Absent image, title or description values become empty strings, so the JSON always
        // carries all four keys.
        Gson gson = DataUtils.gson();
        ArticleAdInfo articleAdInfo = new ArticleAdInfo();
        articleAdInfo.id = streamItem.getId();
        articleAdInfo.imageUrl = streamItem.getImageUrl().or("");
        articleAdInfo.adTitle = streamItem.getTitle().or("");
        articleAdInfo.adDesc = streamItem.getDescription().or("");
        String jsonAdInfo = gson.toJson(articleAdInfo);

        final String jsCall = WebUtils.buildJsCall("displayAd", jsonAdInfo);

        // The supplier runs on an executor thread, so the JavaScript call is posted to run on the
        // view's own thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsCall);
            }
        });

    }

}
