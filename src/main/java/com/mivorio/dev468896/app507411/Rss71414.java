/*
 * Shows an RSS feed as a grid list by supplying the settings RSSActivityBase asks for: feed URL
 * and title from string resources, links that open RSS content in RSSClassicContentActivity, span
 * sizes, and decoration. Pulling down the list calls loadFeed(true), and the base class turns the
 * swipe spinner on and off through showProgress and onRefreshStopped. The adapter is built with
 * the refresh flag and a 16:9 aspect string.
 */
package com.mivorio.dev468896.app507411;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss71414 extends RSSActivityBase {
	private SwipeRefreshLayout swipeRefresh;
	private boolean refreshEnabled = true;
	RSSActivityBase.LinkOpenMode linkOpenMode = RSSActivityBase.LinkOpenMode.SHOW_RSS_CONTENT;
	/**
	 * Static and created lazily by getItemBindingUtils, so every instance of this activity shares
	 * one binding helper.
	 */
	private static RssItemBindingUtils itemBindingUtils;

	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
	
	// ==========================================================
	// METHODS
	// ------------------------------------------------------------
	// RSSActivityBase Methods
	// ------------------------------------------------------------
	@Override
	final protected String getAnalyticsType() {
		return "RSS";
	}
	
	
	@Override
	final protected RSSActivityBase.LinkOpenMode getLinkOpenMode() {
		return linkOpenMode;
	}


	@Override
	final protected String getFeedUrl() {
		return getString(R.string.Rss71414_rss_feed_url);
	}

	@Override
	final protected boolean isMediaSupported() {
		return true;
	}
	

	@Override
	final protected boolean getRefreshEnabled() {
		return refreshEnabled;
	}

	@Override
	final protected Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	final protected Intent getUpIntent() {
		// The up intent reopens this activity, clearing any activities above it in the task, with
		// a HomeAsUp extra set to true.
		Intent intent = new Intent(this, Rss71414.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("HomeAsUp", true);
		return intent;
	}

	@Override
	final protected void showProgress() {
		// swipeRefresh stays null if the layout has no swipe_container, so both spinner methods
		// check it first.
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
	}


	@Override
	final protected void onRefreshStopped() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}

	@Override
	final protected String getAnalyticsTitle() {
		return getString(R.string.Rss71414_activity_title);
	}
	
	@Override
	protected int getDecorationType() {
					return 1;
			}
	
	@Override
	protected float getDecorationSize() {
		return 4;
	}
	
	

	// ------------------------------------------------------------
	// Android Activity Methods
	// ------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Rss71414_activity_title);
		
		// Adding a listener to the swipe to refresh layout
		swipeRefresh = findViewById(R.id.swipe_container);
		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// Pull-down list in order to re-load
					loadFeed(true);
				}
			});
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}
	

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new RssItemBindingUtils();
		}
		return itemBindingUtils;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		

	}
	
	@Override
	protected void onResume() {
		super.onResume();


	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		

	}
	

	

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// This activity is passed three times, together with refreshEnabled and the 16:9 aspect
		// string the adapter uses for its items.
		return new RssListAdapter(this, this, this, refreshEnabled, "16:9");
	}


	@Override
	protected int getLayoutStyle() {
			return 0;
	}

				
	
	@Override
	protected float getLayoutMaxSpanSize() {
			return 0;
	}
	
	@Override
	protected float getLayoutMinSpanSize() {
			// The minimum span is 180 and the maximum 0; the columns and span counts below give 4
			// in portrait and 5 in landscape.
			return 180;
	}
	
	@Override
	protected int getLayoutColumns() {
			return 4;
	}
	
		@Override
		protected int getLayoutMinSpans() {
			return 4;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
			return 4;
}

	@Override
	protected int getLayoutMaxSpansLandscape() {
			return 5;
	}
	
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
			return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
			return false;
	}
	
	
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isParentReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
