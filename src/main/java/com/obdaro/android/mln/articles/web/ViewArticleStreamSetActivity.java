/*
 * Shows the articles of one subcategory as a swipeable pager of article pages, with interstitial
 * ad pages mixed in, starting at an article named by the launch intent or at an index saved across
 * recreation. Nothing is paged until the base class reports the first content update: the start
 * index is found, then the pager adapter is built and filled. Article pages register and
 * unregister themselves through the ArticlePageManager methods, and the activity pushes content
 * and font size changes to every registered page. The current index, the starting index and a
 * one-way presented flag decide when swipe events are recorded and which article Share uses.
 */
package com.obdaro.android.mln.articles.web;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.streamads.AdSupplier;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.InMobiStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.OrderedMultiAdSupplier;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ViewArticleStreamSetActivity extends ArticleViewBaseActivity
        implements ViewPager.OnPageChangeListener, ArticlePageManager {

    protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();
    /**
     * The value stored under this key is the current pager index, not a guid; onCreate reads it
     * back as the starting index.
     */
    protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";
    private ViewPager mArticlePager;
    private ArticleFragmentPagerAdapter mArticlePagerAdapter;
    private RadioGroup fontSizeOverlay = null;
    private List<View> visibleOverlays = new ArrayList<>(1);
    /**
     * Pages that registered themselves; content, font size changes and the back-press query are
     * sent to each page in this list.
     */
    private List<ArticlePage> pages = Lists.newArrayList();
    /**
     * Present only on a fresh launch; after a restore it is absent, so findStart is skipped and
     * the restored index is used instead.
     */
    private Optional<String> mStartingArticleGuid = Optional.absent();
    /**
     * Index of the last real article shown; interstitial ad pages don't change it.
     */
    private int mCurrentIndex = 0;
    private int mStartingIndex = 0;
    /**
     * Flips to true once the pager has reached the starting index and then never goes back, so
     * swipes made while reaching the start don't count as user swipes.
     */
    private boolean mPresentedStart = false;

    @Override
    public void onBackPressed() {
        boolean handled = false;
        FragmentManager fragmentManager = getFragmentManager();
        Preconditions.checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
        // The audio dashboard gets the first chance to consume back; article pages are asked only
        // if it doesn't.
        Fragment audioFragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
        if (null != audioFragment && audioFragment instanceof AudioDashboardFragment) {
            handled = ((AudioDashboardFragment) audioFragment).onBackPressed();
        }
        if (!handled) {
            boolean callSuper = true;
            if (!pages.isEmpty()) {
                // The loop doesn't stop early, so every registered page is asked even after one
                // has claimed the press.
                for (ArticlePage page : pages) {
                    if (page.shouldOverrideBackPressed()) {
                        callSuper = false;
                    }
                }
            }
            if (callSuper) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Called by a child page leaving full screen; shows the action bar that onChildGoingFullScreen
     * hid.
     */
    public void onChildEndingFullScreen() {
        getActionBar().show();
    }

    public void onChildGoingFullScreen() {
        getActionBar().hide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch takes the start article from the target URI's guid, falling back to the
        // start-article extra, which may be absent.
        if (null == savedInstanceState) {
            Intent sourceIntent = getIntent();
            MlnUri uri = (MlnUri) sourceIntent.getSerializableExtra(EXTRA_TARGET_URI);
            if (uri != null && uri.getArticleGuid().isPresent()) {
                mStartingArticleGuid = Optional.of(uri.getArticleGuid().get());
            } else {
                mStartingArticleGuid = Optional.fromNullable(sourceIntent.getStringExtra(EXTRA_START_ARTICLE_ID));
            }
        } else {
            // After recreation the saved index replaces the guid lookup.
            mStartingArticleGuid = Optional.absent();
            mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
        }

        setContentView(R.layout.article_pager);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        mArticlePager = (ViewPager) findViewById(R.id.articlePager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the raw pager position, so on an ad page beyond the article count the Share item is
        // simply left out.
        int index = mArticlePager.getCurrentItem();
        List<Article> articleList = getContent().getArticles();
        if (index < articleList.size()) {
            Article article = Iterables.get(articleList, index);
            String articleLink = article.getShareLink();
            if (!Strings.isNullOrEmpty(articleLink)) {
                MenuItem shareItem = menu.add(
                        Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, "Share");
                shareItem.setIcon(R.drawable.ic_social_share);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        // Menu items carry no ids; onOptionsItemSelected tells them apart by these exact titles,
        // so a title must change in both places together.
        MenuItem displayOptions = menu.add(
                Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY + 1, "Adjust Text");
        displayOptions.setIcon(R.drawable.size_text_btn);
        displayOptions.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if ("Adjust Text".equals(item.getTitle())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFontSizeOverlay();
                }
            });
        } else if ("Share".equals(item.getTitle())) {
            // The current article index, which an interstitial ad page leaves on the last real
            // article, not the pager position.
            int index = getCurrentIndex();
            Article article = Iterables.get(getContent().getArticles(), index);
            Intent chooser = getShareIntent(article);
            startActivity(chooser);
        } else {
            // Home finishes the activity but still returns false so the base class also sees the
            // item.
            if (android.R.id.home == item.getItemId()) {
                finish();
            }
            consumed = false;
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isExpiring()) {
            getSession().recordScreenChange("Article Web Screen");
        }
    }

    /**
     * Runs once content has first arrived: builds the adapter on first use, fills it and moves to
     * the starting position.
     */
    protected void onFirstSubcategoryContentUpdate(int startingPosition) {
        if (null == mArticlePagerAdapter) {
            setupArticleAdapter();
            // The set-open event is recorded only when the adapter is first built and the start
            // has not yet been reached.
            if (!hasPresentedStartingItem()) {
                MLNSession session = getSession();
                MLNEventFactory eventFactory = session.getEventFactory();
                Event event = eventFactory.createArticleSetOpenEvent(
                        getCategoryName(), getSubcategoryName());
                session.recordEvent(event);
            }
        }
        mArticlePagerAdapter.swapArticles(getContent().getArticles());
        mArticlePager.setOnPageChangeListener(this);
        // Selecting item 0 on a pager already at 0 reports no page selection, so the index is set
        // directly to mark the start as presented.
        if (0 == startingPosition) {
            setCurrentIndex(0);
        } else {
            mArticlePager.setCurrentItem(startingPosition);
        }
        // Pages that registered before any content existed received nothing, so they are given the
        // content now.
        notifyPagesOfContent();
        preparedForAds();
    }

    private void setupArticleAdapter() {
        mArticlePagerAdapter = new ArticleFragmentPagerAdapter(getFragmentManager(),
                this,
                getCategory(), getSubcategory(), ImmutableList.<Article>of(), getCurrentIndex());
        mArticlePager.setAdapter(mArticlePagerAdapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipe events are only recorded after the starting article has been presented once.
        if (hasPresentedStartingItem()) {
            MLNSession session = getSession();
            Event event = session.getEventFactory().createSwipeArticleEvent();
            session.recordEvent(event);
        }
        Fragment fragment = mArticlePagerAdapter.getItem(position);
        ActionBar bar = getActionBar();
        // On an interstitial page the banner ad and action bar are hidden and the current index is
        // left on the previous article.
        if (fragment instanceof InterstitialAdFragment) {
            hideAd();
            if (null != bar) {
                bar.hide();
            }
        } else {
            // Moving onto an article page updates the index, which may also mark the start as
            // presented.
            setCurrentIndex(mArticlePager.getCurrentItem());
            showAd();
            if (null != bar && !bar.isShowing()) {
                bar.show();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch hides every view listed as a visible overlay before normal handling.
        if (!visibleOverlays.isEmpty()) {
            for (View view : visibleOverlays) {
                view.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void registerArticlePage(ArticlePage page) {
        // Duplicates are ignored; a new page gets content at once if content already exists,
        // otherwise it is reached later by notifyPagesOfContent.
        if (!pages.contains(page)) {
            pages.add(page);
            VersionedSubcategoryContent content = getContent();
            if (!content.isEmpty()) {
                Subcategory subcategory = getSubcategory();
                page.setContent(subcategory, content);
            }
        }
    }

    private void notifyPagesOfContent() {
        VersionedSubcategoryContent content = getContent();
        if (!content.isEmpty() && !pages.isEmpty()) {
            Subcategory subcategory = getSubcategory();
            for (ArticlePage page : pages) {
                page.setContent(subcategory, content);
            }
        }
    }

    private void showFontSizeOverlay() {
        final View shield = findViewById(R.id.overlayShield);
        // The stub is inflated only on the first show; later shows reuse the inflated group and
        // just make it visible.
        if (null == fontSizeOverlay) {
            ViewStub dispOptStub = (ViewStub) findViewById(R.id.displayOptionStub);
            fontSizeOverlay = (RadioGroup) dispOptStub.inflate();
        } else {
            fontSizeOverlay.setVisibility(View.VISIBLE);
        }
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        int selectedId;
        // Maps the stored font index 0..4 to radio buttons size1..size5; any other stored value
        // selects size3, for example 7 selects size3.
        switch (prefs.getInt("ARTICLE_FONT_SIZE_INDEX", 0)) {
            case 0:
                selectedId = R.id.size1;
                break;
            case 1:
                selectedId = R.id.size2;
                break;
            case 2:
                selectedId = R.id.size3;
                break;
            case 3:
                selectedId = R.id.size4;
                break;
            case 4:
                selectedId = R.id.size5;
                break;
            default:
                selectedId = R.id.size3;
        }
        fontSizeOverlay.check(selectedId);
        // The listener is attached after check, so on the first show the initial selection does
        // not write the preference back.
        fontSizeOverlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button back to an index, for example size2 stores 1; an unknown
                // id keeps the default of 2.
                int desiredSize = 2;
                switch (checkedId) {
                    case R.id.size1:
                        desiredSize = 0;
                        break;
                    case R.id.size2:
                        desiredSize = 1;
                        break;
                    case R.id.size3:
                        desiredSize = 2;
                        break;
                    case R.id.size4:
                        desiredSize = 3;
                        break;
                    case R.id.size5:
                        desiredSize = 4;
                        break;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ARTICLE_FONT_SIZE_INDEX", desiredSize);
                // commit writes synchronously before the new size is pushed to every registered
                // page.
                editor.commit();
                for (ArticlePage page : pages) {
                    page.setFontSizeIndex(desiredSize);
                }
            }
        });
        // Tapping the shield dismisses both the overlay and the shield itself.
        shield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSizeOverlay.setVisibility(View.GONE);
                shield.setVisibility(View.GONE);
            }
        });
        shield.setVisibility(View.VISIBLE);
    }

    @Override
    public void unregisterArticlePage(ArticlePage page) {
        if (pages.contains(page)) {
            pages.remove(page);
        }
    }

    /**
     * Looks up the starting guid in the current article list and records its position as both the
     * current and starting index.
     */
    private void findStart() {
        int startIndex = -1;
        VersionedSubcategoryContent content = getContent();
        List<Article> articles = content.getArticles();
        if (mStartingArticleGuid.isPresent()) {
            String targetGuid = mStartingArticleGuid.get();
            for (int i = 0; i < articles.size(); i++) {
                Article article = articles.get(i);
                if (targetGuid.equals(article.getGuid())) {
                    startIndex = i;
                    break;
                }
            }
            // If the guid is not in the list the activity finishes; the index still falls to 0
            // below.
            if (-1 == startIndex) {
                Log.d(TAG, "we will never find the article so we should finish");
                if(getContent()!=null) {
                    Log.d(TAG, "content xsum: " + getContent().getChecksum());
                    Log.d(TAG, "content xsum: " + getContent().getUpdateTime());
                    // Logs the first article's guid to show what the list began with when the
                    // lookup failed.
                    Log.d(TAG, "first story: " + getContent().getArticles().get(0).getGuid());
                }
                finish();
            }
        } else {
            String articleId = mStartingArticleGuid.or("0");
            for (int i = 0; i < articles.size(); i++) {
                Article article = articles.get(i);
                if (article.getGuid().equals(articleId)) {
                    startIndex = i;
                    break;
                }
            }
        }
        // Clamps a not-found result of -1 to 0.
        startIndex = Math.max(0, startIndex);
        mCurrentIndex = startIndex;
        mStartingIndex = startIndex;
    }

    /**
     * Records the position as current; until the start is presented, reaching the starting index
     * with a non-empty list sets the presented flag.
     */
    protected void setCurrentIndex(int position) {
        mCurrentIndex = position;
        if (!mPresentedStart) {
            VersionedSubcategoryContent content = getContent();
            if (!content.getArticles().isEmpty()) {
                Log.d(TAG, "Starting index: "
                        + mStartingArticleGuid.or("unset") + ", current:" + mCurrentIndex);
                // Assigned, not OR-ed, but only entered while the flag is still false, so once
                // true it stays true.
                mPresentedStart = (position == mStartingIndex);
            } else {
                Log.d(TAG, "Empty article set");
            }
        }
    }

    protected boolean hasPresentedStartingItem() {
        return mPresentedStart;
    }

    protected int getCurrentIndex() {
        return mCurrentIndex;
    }

    protected int getStartingIndex() {
        return mStartingIndex;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved here and restored in onCreate as mStartingIndex for the next instance.
        outState.putInt(SS_CURRENT_INDEX_KEY, mCurrentIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * The lookup needs a non-empty list and a guid; otherwise the starting index is left as is: 0
     * on a fresh launch, or the restored index after recreation.
     */
    @Override
    protected final void onFirstSubcategoryContentUpdate() {
        super.onFirstSubcategoryContentUpdate();
        VersionedSubcategoryContent content = getContent();
        List<Article> articles = content.getArticles();
        if (!articles.isEmpty() && mStartingArticleGuid.isPresent()) {
            findStart();
        }
        onFirstSubcategoryContentUpdate(mStartingIndex);
    }

    /**
     * With article list ads disabled the supplier is built with an empty list; otherwise the
     * Adagogo supplier is placed before the InMobi one.
     */
    AdSupplier createAdGenerator() {
        AdNetworkFillOption option = getAdNetworkFillOption();
        List<AdSupplier> adSuppliers = ImmutableList.of();
        if (option.enableArticleListAds()) {
            AdSupplier adagogoGen = new AdagogoStreamAdSupplier(this, this, getApplicationExecutor());
            AdSupplier inMobiGen = new InMobiStreamAdSupplier(this);
            adSuppliers = ImmutableList.of(adagogoGen, inMobiGen);
        }
        return new OrderedMultiAdSupplier(adSuppliers);
    }
}
