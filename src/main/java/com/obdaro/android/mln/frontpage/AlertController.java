/*
 * Drives the front page's alert bar from the notification category. When navigation arrives, it
 * refreshes the menu and requests content for every subcategory of the first type-5 category that
 * has subcategories, and each content event for that category recomputes the bar. The bar shows
 * the newest article across those subcategories unless it was dismissed on this screen, the user
 * closed the bar at or after its publication time, or the delegate refuses. Tapping the bar opens
 * the article through the push handler, and closing it stores the close time in preferences;
 * events arrive only between register and unregister.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.NavigationEvent;
import com.obdaro.android.mln.bus.content.SubcategoryContentEvent;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * The front page's alert bar: shows the newest item of the notification category until the user
 * closes it, and offers that category in the menu.
 */
public class AlertController {
    private static final String TAG = AlertController.class.getSimpleName();
    /** Preference: when the user last closed the bar, in epoch millis; -1 for never. */
    public static final String USER_CLOSED_ALERT_TIME = TAG + ".USER_CLOSED_ALERT_TIME";
    /**
     * Bundle key for the guid dismissed on this screen, so a dismissal survives recreation through
     * onSaveInstanceState.
     */
    private static final String SS_DISMISSED_GUID = TAG + ".SS_DISMISSED_GUID";
    /** Type of the notification category. */
    public static final int NOTIFICATION_CATEGORY_TYPE = 5;
    static final int ALERTS_ITEM_ID = 1;

    /** Has the last word on whether the bar may show. */
    public interface AlertBarDelegate {
        boolean shouldShowAlertBar();
    }

    /** Opens what an alert points at. */
    public interface PushActionHandler {
        boolean handlePushCategory(Context context, MlnUri targetUri);

        boolean handlePushArticle(Context context, MlnUri targetUri);
    }

    private final Activity mActivity;
    private final ContentWarden mWarden;
    private final AlertBarDelegate mDelegate;
    private final PushActionHandler mPushHandler;
    private final SharedPreferences mPrefs;
    private final View mBar;
    private final TextView mText;
    private Optional<MlnUri> mAlertUri = Optional.absent();
    private String mDismissedGuid;

    public AlertController(Activity activity, ContentWarden warden, Bundle savedInstanceState,
                           AlertBarDelegate delegate, PushActionHandler pushHandler) {
        mActivity = activity;
        mWarden = warden;
        mDelegate = delegate;
        mPushHandler = pushHandler;
        mPrefs = MobileLocalNews.getSharedPreferences(activity);
        // Restores a dismissal saved by onSaveInstanceState; null on a fresh start.
        mDismissedGuid = savedInstanceState == null ? null : savedInstanceState.getString(SS_DISMISSED_GUID);
        mBar = activity.findViewById(R.id.alert_bar);
        mText = (TextView) activity.findViewById(R.id.alert_text);
        mBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Absent when updateBar last found nothing to show, so a tap then does nothing.
                if (mAlertUri.isPresent()) {
                    mPushHandler.handlePushArticle(mActivity, mAlertUri.get());
                }
            }
        });
        activity.findViewById(R.id.alert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike dismissAlert, the close time is persisted, so it hides this alert and any
                // older one across screens and runs until an alert with a later time arrives.
                mPrefs.edit().putLong(USER_CLOSED_ALERT_TIME, MobileLocalNews.getClock().timestamp()).apply();
                mBar.setVisibility(View.GONE);
            }
        });
    }

    /** Shown unless the delegate says no or the user closed the bar at or after the alert's time. */
    static boolean shouldShowAlert(long alertTime, long userClosedTime, boolean delegateAllows) {
        // E.g. with an alert at 1000, a close at 1000 hides it and a close at 999 shows it; with
        // nothing stored the close time is -1, so any alert time of 0 or more shows.
        return delegateAllows && userClosedTime < alertTime;
    }

    public void register(Bus bus) {
        bus.register(this);
        // Requests fresh content first, then draws the bar from whatever content the warden
        // already holds.
        requestAlerts();
        updateBar();
    }

    public void unregister(Bus bus) {
        bus.unregister(this);
    }

    @Subscribe
    public void onNavigation(NavigationEvent event) {
        // The Alerts menu item depends on the notification category, which new navigation may add
        // or change.
        mActivity.invalidateOptionsMenu();
        requestAlerts();
    }

    @Subscribe
    public void onSubcategoryContent(SubcategoryContentEvent event) {
        Optional<Category> category = getNotificationCategory();
        // Only events that carry content for the notification category redraw the bar;
        // UPDATE_STARTED, UPDATE_FINISHED and FAILED carry none and are ignored.
        if (event.getContent().isPresent() && category.isPresent()
                && category.get().getId().equals(event.getCategoryId())) {
            updateBar();
        }
    }

    /** Hides the bar; the alert it showed stays hidden on this screen. */
    public void dismissAlert(Activity activity) {
        if (mAlertUri.isPresent()) {
            // Only the current alert's guid is remembered, so a newer alert, having another guid,
            // shows again.
            mDismissedGuid = mAlertUri.get().getArticleGuid().orNull();
        }
        mBar.setVisibility(View.GONE);
    }

    public void onCreateOptionsMenu(Activity activity, Menu menu) {
        if (getNotificationCategory().isPresent()) {
            menu.add(Menu.NONE, ALERTS_ITEM_ID, Menu.CATEGORY_SECONDARY, R.string.alerts_menu)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /** @return true when the item was the controller's own */
    public boolean onOptionsItemSelected(MenuItem item) {
        Optional<Category> category = getNotificationCategory();
        if (item.getItemId() != ALERTS_ITEM_ID || !category.isPresent()) {
            return false;
        }
        // get(0) holds because getNotificationCategory returns only categories with subcategories;
        // the menu opens only the first one.
        Subcategory subcategory = category.get().getSubcategories().get(0);
        return mPushHandler.handlePushCategory(mActivity, MlnUri.create(category.get().getId(), subcategory.getId()));
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SS_DISMISSED_GUID, mDismissedGuid);
    }

    private Optional<Category> getNotificationCategory() {
        // When navigation is absent there is no category; the first type-5 category with at least
        // one subcategory is used and later ones are ignored.
        for (Category category : mWarden.getNavigation().or(ImmutableList.<Category>of())) {
            if (category.getType() == NOTIFICATION_CATEGORY_TYPE && !category.getSubcategories().isEmpty()) {
                return Optional.of(category);
            }
        }
        return Optional.absent();
    }

    private void requestAlerts() {
        Optional<Category> category = getNotificationCategory();
        if (category.isPresent()) {
            // Every subcategory is requested because updateBar searches all of them for the newest
            // item.
            for (Subcategory subcategory : category.get().getSubcategories()) {
                mWarden.requestContent(subcategory);
            }
        }
    }

    /** Shows the newest item of the notification category, or hides the bar. */
    private void updateBar() {
        Optional<Category> category = getNotificationCategory();
        Article newest = null;
        Subcategory newestSubcategory = null;
        if (category.isPresent()) {
            for (Subcategory subcategory : category.get().getSubcategories()) {
                Optional<VersionedSubcategoryContent> content = mWarden.getContent(category.get().getId(), subcategory.getId());
                for (Article article : content.isPresent() ? content.get().getArticles() : ImmutableList.<Article>of()) {
                    // A missing publication time counts as 0; the strict greater-than keeps the
                    // first of equal times, in subcategory and then article order.
                    if (newest == null || article.getPubEpoch().or(0L) > newest.getPubEpoch().or(0L)) {
                        newest = article;
                        newestSubcategory = subcategory;
                    }
                }
            }
        }
        // E.g. an article with no time reads as 0, so it still shows when the bar was never closed
        // (-1) but is hidden after any close.
        boolean show = newest != null && !newest.getGuid().equals(mDismissedGuid)
                && shouldShowAlert(newest.getPubEpoch().or(0L), mPrefs.getLong(USER_CLOSED_ALERT_TIME, -1), mDelegate.shouldShowAlertBar());
        if (show) {
            // A non-null newest means the category was present and newestSubcategory was set, so
            // these calls hold.
            mAlertUri = Optional.of(MlnUri.create(category.get().getId(), newestSubcategory.getId(), newest.getGuid()));
            mText.setText(newest.getTitle());
        } else {
            mAlertUri = Optional.absent();
        }
        mBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
