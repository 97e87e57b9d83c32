/*
 * Drives one front page row that shows a subcategory's featured articles. setSubcategory builds a
 * content container keyed by category and subcategory ids, and getRequest hands that container to
 * the controller. When the container reports new content, the articles are copied and pushed to
 * the view. The view is inflated lazily in getView, and the subcategory and articles are kept in
 * fields so that setSubcategory and getView may run in either order. Tapping the row logs a
 * category event and opens the subcategory, while tapping an article opens that article; both go
 * through the app's root mode.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

public class FrontPageFeaturedStoriesItem implements ContentAwareController.Item, NotifyingContentContainer.ContentDelegate,
		View.OnClickListener, FrontPageFeaturedStoriesView.OnArticleClickListener {

	/**
	 * Starts empty so the view is never given a null list.
	 */
	private ImmutableList<Article> mArticleList = ImmutableList.of();
	private NotifyingContentContainer mContainer;
	private FrontPageFeaturedStoriesView mView;
	private Subcategory mSubcategory;
	
	/**
	 * The subcategory must have a parent; the new container replaces the old one and the list is
	 * cleared until fresh content arrives.
	 */
	public void setSubcategory(Subcategory subCat){
		mSubcategory = subCat;
		Category cat = mSubcategory.getParent();
		mContainer = new NotifyingContentContainer(cat.getId(), subCat.getId(), this);
		mArticleList = ImmutableList.of();
		// the view may not have been inflated yet; getView applies these later
		if(mView != null){
			mView.setSubcategory(mSubcategory);
			mView.setArticles(mArticleList);
		}
	}

	public View getView(Context context) {
		// Inflated once with no parent and reused on later calls.
		if (mView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			mView = (FrontPageFeaturedStoriesView) inflater.inflate(
					R.layout.article_item_cell, null, false);
			mView.setSubcategory(mSubcategory);
			mView.setArticles(mArticleList);
			mView.setOnClickListener(this);
			mView.setArticleClickListener(this);
		}
		return mView;
	}

	@Nullable
	@Override
	public ContentAwareController.Request getRequest() {
		// Calling this before setSubcategory throws IllegalStateException.
		Preconditions.checkState(mSubcategory != null, "Unable to return request, subcategory has not been set yet");
		return new ContentAwareController.Request(mSubcategory, mContainer);
	}

	@Override
	public void onTick() {
		// Requires getView to have been called first.
		mView.refreshImage();

	}

	private void launchUri(Context context, MlnUri uri) {
		RootMode rootMode = MobileLocalNews.getMode(context);
		rootMode.launchStackForUri(context, uri);
	}
	@Override
	public void onArticleClick(View view, Article article) {
		final Category cat = mSubcategory.getParent();
		// A URI with an article guid targets that article; the one in onClick has no guid and
		// targets the subcategory.
		MlnUri uri = MlnUri.create(cat.getId(), mSubcategory.getId(), article.getGuid());
		launchUri(view.getContext(), uri);
	}

	@Override
	public void onClick(View v) {
		Category cat = mSubcategory.getParent();
		Context context = v.getContext();
		MLNSession session = MLNSession.getExistingInstance(context);
		MLNEvent event = session.getEventFactory().createCategoryEvent(cat);
		// The event is logged before the launch.
		session.recordEvent(event);
		MlnUri uri = MlnUri.create(cat.getId(), mSubcategory.getId());
		launchUri(v.getContext(), uri);
	}

	@Override
	public void onSubcategoryContentUpdateStart() {

	}

	@Override
	public void onSubcategoryContentUpdated() {
		VersionedSubcategoryContent content = mContainer.getContent();
		// The immutable copy becomes the list shown until the next update.
		mArticleList = ImmutableList.copyOf(content.getArticles());
		
		if(mView != null){
			mView.setArticles(mArticleList);
		}
	}

	@Override
	public void onSubcategoryContentUpdateFinish() {

	}

	/**
	 * Unchanged or failed updates leave the last list on screen.
	 */
	@Override
	public void onSubcategoryContentUnchanged() {

	}

	@Override
	public void onSubcategoryContentUpdateFailed() {

	}

	@Override
	public void onNavigationPresent() {
		
	}

	@Override
	public void onNavigationNoLongerValid() {
		
	}
}
