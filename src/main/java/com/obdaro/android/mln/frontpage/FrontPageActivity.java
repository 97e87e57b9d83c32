/*
 * Runs the front page. onCreate puts a category selector fragment into the content area, builds an
 * alert controller and listens to the audio dashboard fragment so the alert bar is hidden while
 * that dashboard is visible. If the session is expiring, onCreate skips all of this setup. The
 * settings menu item swaps in a settings fragment on the back stack and turns on the up indicator,
 * and onBackPressed uses that flag as its sign that settings are open. The alert controller is
 * registered on the content bus from onResume to onPause, and push actions rebuild a stack of
 * front page, category and article screens.
 */
package com.obdaro.android.mln.frontpage;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.android.common.Log;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.NavigationDependentActivity;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.FrontPageCategory;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.settings.SettingsFragment;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;

/**
 * The Activity for the Front Page that hosts the category selector
 */
public class FrontPageActivity extends NavigationDependentActivity implements
		AlertController.AlertBarDelegate, AlertController.PushActionHandler,AudioDashboardFragment.DashboardVisibleListener {
	private static final String TAG = FrontPageActivity.class.getSimpleName();
	private ActionBar mActionbar = null;
	private AlertController mAlertController = null;
	/**
	 * Made in onCreate; stays null when the session was expiring.
	 */
	private CategorySelectorFragment mFragment;
	
	private boolean mHasPushCat = false;
	/**
	 * True while the audio dashboard is visible; shouldShowAlertBar reads it.
	 */
	private boolean mAudioBarOut = false;

	/**
	 * The front page reports the same fixed name and id at both the category and subcategory
	 * level.
	 */
	@Override
	public String getCategoryName() {
		return "Front Page";
	}

	@Override
	public String getCategoryId() {
		return "0";
	}

	@Override
	public String getSubcategoryName() {
		return "Front Page";
	}

	@Override
	public String getSubcategoryId() {
		return "0";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Nothing is built here, so the controller and fragment stay null; onCreateOptionsMenu
        // checks the controller for this reason.
        if(isExpiring()){
			Log.d(TAG, "onCreate: Expiring session so skipping front page creation");
		}else{
			setContentView(R.layout.frontpage_layout);
			mAlertController = new AlertController(this, getContentWarden(),
					savedInstanceState, this, this);
			mActionbar = getActionBar();
			mActionbar.setDisplayShowHomeEnabled(true);
			

			String appName = MobileLocalNews.getAppName();
			// Names up to 12 characters are shown as the title; a 13-character name hides the
			// title, leaving only the logo.
			if (appName.length() <= 12) {
				mActionbar.setTitle(appName);
			} else {
				mActionbar.setDisplayShowTitleEnabled(false);
			}
			mActionbar.setDisplayUseLogoEnabled(true);
			mFragment = CategorySelectorFragment
					.create(getAdNetworkFillOption());
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager
					.beginTransaction();
			// replace removes any fragment already in R.id.content.
			fragTransaction.replace(R.id.content, mFragment);
			fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragTransaction.commit();
			
			// This fragment is not added here, so a fragment with this tag must already exist once
			// the layout is set.
			AudioDashboardFragment audioFragment = (AudioDashboardFragment)fragmentManager
					.findFragmentByTag(getString(R.string.audio_dashboard));
			audioFragment.setVisibilityListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		if (mAlertController != null) { // null when the session was expiring in onCreate
			mAlertController.onCreateOptionsMenu(this, menu);
		}
		
		// The item has no id, so onOptionsItemSelected recognizes it by its title text.
		MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, "Settings");
		item.setTitle(getResources().getString(R.string.settings_menu))
				.setIcon(R.drawable.menu_gear)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		// The alert controller is asked first, and settings are checked only if it declines the
		// item.
		boolean toReturnTrue = mAlertController.onOptionsItemSelected(item);
		if (!toReturnTrue) {
			if (getResources().getString(R.string.settings_menu).equals(
					item.getTitle())) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragTransaction = fragmentManager
						.beginTransaction();
				// Settings replace the whole android.R.id.content root, not the selector's
				// R.id.content, and the back stack entry lets back pop them.
				fragTransaction.replace(android.R.id.content,
						new SettingsFragment());
				fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragTransaction.addToBackStack("settings");
				fragTransaction.commit();
				
				toReturnTrue = true;
				
				// The up indicator marks that settings are showing; onBackPressed clears it.
				Preconditions.checkNotNull(getActionBar(), "Frontpage is always supposed to have the action bar")
						.setDisplayHomeAsUpEnabled(true);
			}
		}
		return toReturnTrue;
	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		boolean requireSupercall = false;
		ActionBar actionBar = Preconditions.checkNotNull(getActionBar(), "FrontPage is always supposed to have the ActionBar");
		int actionBarOptions = actionBar.getDisplayOptions();
		// Up set means settings are open: the flag is cleared and super still runs so the settings
		// transaction is popped.
		if ((actionBarOptions & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			requireSupercall = true;
			handled = true;
		}
		
		if(!handled){
			FragmentManager fm = getFragmentManager();
			Preconditions.checkNotNull(fm,"Wasn't able to retrieve the fragment manager");
			// Otherwise the audio dashboard gets the back press and returns whether it consumed
			// it.
			Fragment audioFragment = fm.findFragmentByTag(getString(R.string.audio_dashboard));
			if(audioFragment!=null&&audioFragment instanceof AudioDashboardFragment){
				handled = ((AudioDashboardFragment)audioFragment).onBackPressed();
			}
		}
		// Up set leads to super; a consumed back press by the dashboard leads to nothing more; in
		// any other case super runs.
		if(!handled||requireSupercall){
			super.onBackPressed();
		}
	}


	@Override protected void onPause() {
		super.onPause();
		Bus bus = getContentBus();
		// Pairs with the register call in onResume.
		mAlertController.unregister(bus);
	}

	/**
	 * Called once navigation data exists: shows user popups, refreshes the selector and prepares
	 * ads; the instanceof check is false when mFragment is null.
	 */
	@Override protected void onNavigationAvailable() {
		launchUserPopups();
		if (mFragment instanceof CategorySelectorFragment) {
			mFragment.contentUpdated();
		}
		preparedForAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bus bus = getContentBus();
		mAlertController.register(bus);
		if(!isExpiring()){
			// Only a running stopwatch is stopped and its elapsed milliseconds logged, so later
			// resumes skip this.
			if(MobileLocalNews.STOPWATCH!=null && MobileLocalNews.STOPWATCH.isRunning()){
                MobileLocalNews.STOPWATCH.stop();
				Log.d("LoadingTimer", "FrontPage visible: " + MobileLocalNews.STOPWATCH.elapsed(java.util.concurrent.TimeUnit.MILLISECONDS));
            }
			MLNSession session = getSession();
			// The front page is logged as a category event through its singleton category.
			Category fpCat = FrontPageCategory.getInstance();
			MLNEvent event = session.getEventFactory().createCategoryEvent(fpCat);
			session.recordScreenChange("Front Page Screen");
			session.recordEvent(event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the constructor restore alert state from savedInstanceState after recreation.
		mAlertController.onSaveInstanceState(outState);
	}
	
	@Override
	public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
	}

	@Override
	public boolean shouldShowAlertBar() {
		return !mAudioBarOut;
	}


	@Override
	public void onVisibilityChanged(boolean visible) {
		// A dashboard that appears dismisses the current alert; either way the flag then controls
		// whether new alerts show.
		if(visible){
			mAlertController.dismissAlert(this);
		}
		mAudioBarOut = visible;
	}

	@Override
	public boolean handlePushCategory(Context context, MlnUri targetUri) {
			// Both push handlers start the rebuilt stack and always return true.
			TaskStackBuilder stackBuilder = getIntentStack(context, targetUri);
			stackBuilder.startActivities();
			return true;
	}
	@Override
	public boolean handlePushArticle(Context context, MlnUri targetUri) {
		TaskStackBuilder stackBuilder = getIntentStack(context, targetUri);
		stackBuilder.startActivities();
		return true;
	}
	/**
	 * The stack always starts with the front page. A category id adds the category screen, and a
	 * subcategory id plus an article guid then also adds the article screen. For example, a URI
	 * with only a category gives front page then category, and a null URI gives the front page
	 * alone.
	 */
	private TaskStackBuilder getIntentStack(Context context, MlnUri uri) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Intent fpIntent = new Intent(context, FrontPageActivity.class);
		stackBuilder.addNextIntent(fpIntent);

		if(uri != null){

			Optional<String> oCatId = uri.getCategoryId();
			if(oCatId.isPresent()){
				Intent catIntent = new Intent(context, ViewCategoryActivity.class);
				catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI,uri);
				stackBuilder.addNextIntent(catIntent);

				Optional<String> oSubCat = uri.getSubcategoryId();
				Optional<String> oArticleGuid = uri.getArticleGuid();
				if(oSubCat.isPresent() && oArticleGuid.isPresent()){
					Intent articleIntent = new Intent(context, ViewArticleStreamSetActivity.class);
					articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI,uri);
					// The guid is also passed on its own as the article to open first.
					articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID,oArticleGuid.get());
					stackBuilder.addNextIntent(articleIntent);
				}

			}
		}
		return stackBuilder;
	}
}
