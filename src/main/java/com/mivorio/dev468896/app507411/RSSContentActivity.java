/*
 * Base detail screen that shows one channel's items as pages of a ViewPager. onCreate reads the
 * extras sent by the list screen, builds the pager and adapter through subclass hooks, and then
 * starts loader 1. When the cursor arrives, the adapter swaps to it and the pager jumps to the
 * stored position, which onPageSelected keeps current. The options menu adds a share item for the
 * current page, and Up launches the intent passed in UP_INTENT when there is one. Items can also
 * be limited to those updated since the channel's last recorded refresh.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev468896.app507411.FeedContract.ItemTable;

abstract public class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    protected CursorPagerAdapter pagerAdapter;

    protected ViewPager viewPager;

    //Title to display
    String activityTitle = "";

    boolean openLinkInApp = false;

    int currentPage = -1;

    /**
     * Replaced by the CHANNELID extra, which defaults to -1 when extras exist but lack that key.
     */
    private long channelId = 0;

    /**
     * Index of the page to show after each load. It starts from the POSITION extra (0 if missing)
     * and then follows onPageSelected.
     */
    private int position = -1;

    private Intent upIntent;

    private boolean suppressAdMob;
    private boolean suppressAds;

    /**
     * When true, onCreateLoader narrows the query to items updated since the refresh date stored
     * for this channel.
     */
    private boolean onlyShowFeedItems = false;

    /**
     * Falls back from content to description to summary, treating null and empty alike. With
     * content empty and description abc it returns abc; with all three null it returns an empty
     * string.
     */
    protected static String getBodyText(Cursor cursor) {
        String bodyText = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (bodyText == null || bodyText.equals("")) {
            bodyText = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (bodyText == null || bodyText.equals("")) {
            bodyText = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (bodyText == null)
                bodyText = "";
        }
        return bodyText;
    }

    protected abstract int getMenuResource();

    protected abstract ViewPager createPager();

    protected abstract CursorPagerAdapter createPagerAdapter();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return activityTitle;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // With no extras every field keeps its default, including channelId 0 and position -1.
        if (bundle != null) {
            position = bundle.getInt("POSITION", 0);
            channelId = bundle.getLong("CHANNELID", -1);
            activityTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = bundle.getParcelable("UP_INTENT");
            onlyShowFeedItems = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);

        }
        if (activityTitle == null)
            activityTitle = "";

        setToolbarTitle(activityTitle);

        // Find the ViewPager that will handle the fragments
        viewPager = createPager();
        //Set the number of pages to cache
        viewPager.setOffscreenPageLimit(2);
        // Create the adapter that will return a fragment for each page
        pagerAdapter = createPagerAdapter();
        // Set the adapter for that ViewPager
        viewPager.setAdapter(pagerAdapter);

        // The pager reports page changes here, which keeps position in step for later loads.
        viewPager.setOnPageChangeListener(this);

        LoaderManager mgr = getSupportLoaderManager();

        // Started after the adapter is set, so onLoadFinished has an adapter to swap the cursor
        // into.
        mgr.initLoader(1, null, this);

        if (!suppressAds)
            AdLoader.load(this, findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE, suppressAdMob);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        String selection;
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = {channelIdString};

        if (onlyShowFeedItems) {
            //Get the time of the last refresh of this channel
            SharedPreferences preferences = getSharedPreferences("com.mivorio.dev468896.app507411.RssRefreshDates", Context.MODE_PRIVATE);
            // The preferences file is keyed by the channel id as text. The stored value is bound
            // as a string and compared against last_update; with no stored date the filter falls
            // back to the channel alone.
            String feedLastRefreshed = null;
            if (preferences != null) {
                feedLastRefreshed = preferences.getString(channelIdString, null);
            }
            if (feedLastRefreshed != null) {
                //Get those items which are in the channel AND that were updated since the last feed refresh
                selection = "channel_id = ?" + " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, feedLastRefreshed};
            } else {
                selection = "channel_id = ?";
            }
        } else {
            selection = "channel_id = ?";
        }

        return new CursorLoader(
                this,
                ItemTable.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResource(), menu);

        // The share item is added in code after the subclass menu and is always shown in the
        // action bar.
        MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);

        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds)
            AdLoader.load(this, findViewById(R.id.contentAdLayout), AdOptions.AdPosition.NONE, suppressAdMob);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursorLoader.getId() == 1) {
            // The asynchronous load is complete and the data is now available for use.
            if (pagerAdapter != null)
                pagerAdapter.swapCursor(cursor);
            if (viewPager != null) {
                // Jumps without animation. On the first load, position is the index from the list
                // screen, so the tapped item appears.
                viewPager.setCurrentItem(position, false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int currentItem;
        Cursor cursor;

        switch (item.getItemId()) {
            case android.R.id.home:

                // With no up intent, the base class takes the Up/Home button.
                if (upIntent != null) {
                    // respond to the action bar's Up/Home button
                    IntentLauncher.launch(this, upIntent);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.share:
                // Get the current page
                currentItem = viewPager.getCurrentItem();

                cursor = pagerAdapter.getCursor();

                Intent shareIntent = null;

                // With no cursor or an empty one, no intent is built, and the click is still
                // reported as handled.
                if (currentItem >= 0 && cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(currentItem);
                        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                        // Create the share intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        if (!title.equals("")) {
                            title += ": ";
                        }
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title + link);
                    }
                }
                // Share the current item
                if (shareIntent != null) {
                    // Sent directly, without the chooser that the list screen's shareItem uses.
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int page) {
        // Kept, so a later load of the cursor stays on this page.
        position = page;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
