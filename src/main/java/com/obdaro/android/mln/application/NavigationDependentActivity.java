package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.bus.content.NavigationEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Base of the screens that need the navigation: calls {@link #onNavigationAvailable()} once the
 * content warden has it, and shows the banner ad at the bottom of the screen.
 */
public abstract class NavigationDependentActivity extends MLNSessionActivity {
    private static final String TAG = NavigationDependentActivity.class.getSimpleName();

    private boolean mNavigationHandled = false;
    private boolean mNavigationListenerRegistered = false;
    private PublisherAdView mAdView = null;

    /** otto only finds @Subscribe methods on the registered object's own class, hence this object. */
    private final Object mNavigationListener = new Object() {
        @Subscribe
        public void onNavigation(NavigationEvent event) {
            dispatchNavigationAvailable();
        }
    };

    private final Object mBusListener = new Object() {
        @Subscribe
        public void onSubcategoryVisible(SubcategoryVisibleEvent event) {
            processSubcategoryVisibleEvent(event);
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getContentWarden().getNavigation().isPresent()) {
            dispatchNavigationAvailable();
        } else {
            getContentBus().register(mNavigationListener);
            mNavigationListenerRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getContentBus().register(mBusListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentBus().unregister(mBusListener);
    }

    @Override
    protected void onDestroy() {
        unregisterNavigationListener();
        super.onDestroy();
    }

    private void dispatchNavigationAvailable() {
        unregisterNavigationListener();
        if (!mNavigationHandled) {
            mNavigationHandled = true;
            onNavigationAvailable();
        }
    }

    private void unregisterNavigationListener() {
        if (mNavigationListenerRegistered) {
            getContentBus().unregister(mNavigationListener);
            mNavigationListenerRegistered = false;
        }
    }

    /** Called once, on the main thread, after onCreate, as soon as the warden has the navigation. */
    protected void onNavigationAvailable() {
    }

    /** The session in which the app-open ad was last asked for. */
    private static String sAppOpenAdSessionId = null;

    /**
     * Shows the app's own pop-ups at start: once per session, when the fill option allows the
     * app's own ads, asks the Adagogo server for an app-open ad and shows the one that comes.
     */
    protected void launchUserPopups() {
        final String sessionId = getSession().getSessionId();
        if (getAdNetworkFillOption() != AdNetworkFillOption.ALL || sessionId.equals(sAppOpenAdSessionId)) {
            return;
        }
        sAppOpenAdSessionId = sessionId;
        final Context context = getApplicationContext();
        final String categoryId = getCategoryId();
        final String subcategoryId = getSubcategoryId();
        getApplicationExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Optional<HTMLAdagogoAd> ad = HTMLAdagogoAd.request(context, "appopen", categoryId, subcategoryId);
                if (ad.isPresent()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                startActivity(new Intent(context, AppOpenAdActivity.class)
                                        .putExtra(AppOpenAdActivity.EXTRA_AD, ad.get()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the banner at the bottom of the screen when the fill option allows banners, with the
     * tester's ad id override or else the ad unit from the settings.
     */
    protected void preparedForAds() {
        if (!getAdNetworkFillOption().enableBanners()) {
            return;
        }
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String adUnitId = prefs.getString(AdvancedSettingsFragment.PREFS_TESTER_SELECT_AD_ID, null);
        if (adUnitId == null) {
            adUnitId = prefs.getString(AppSettings.DFP_AD_UNIT_ID, null);
        }
        if (Strings.isNullOrEmpty(adUnitId)) {
            Log.d(TAG, "No banner ad unit, no banner shown");
            return;
        }
        mAdView = new PublisherAdView(this);
        mAdView.setAdUnitId(adUnitId);
        addContentView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mAdView.loadAd(new PublisherAdRequest.Builder().build());
    }

    public void showAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    public void hideAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }

    /** Called for each SubcategoryVisibleEvent on the content bus while the activity is resumed. */
    public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
    }

    public ContentWarden getContentWarden() {
        return ((MobileLocalNews) getApplication()).getContentWarden();
    }

    public Bus getContentBus() {
        return ((MobileLocalNews) getApplication()).getContentBus();
    }

    public ListeningExecutorService getApplicationExecutor() {
        return ((MobileLocalNews) getApplication()).getSharedExecutor();
    }

    public AdNetworkFillOption getAdNetworkFillOption() {
        return AppSettings.getAdOption(this);
    }

    public String getCategoryName() {
        return null;
    }

    public String getCategoryId() {
        return null;
    }

    public String getSubcategoryName() {
        return null;
    }

    public String getSubcategoryId() {
        return null;
    }
}
