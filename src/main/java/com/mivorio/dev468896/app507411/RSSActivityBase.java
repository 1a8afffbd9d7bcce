/*
 * Base for feed list screens. It inserts a channel row for the feed URL, keeps the id the provider
 * returns, and shows that channel's items through cursor loader 1. onCreate and onResume call
 * loadFeed, which reads the channel's last_update. When the call is forced, or the data is more
 * than five minutes old, it registers RSSResponseReceiver, blanks last_update and starts
 * RssService. The service's broadcasts drive beginRefresh and endRefresh, and the final broadcast
 * stores the new update time. A non-null responseReceiver marks a refresh in flight. onPause
 * unregisters both receivers, stops the service and ends the refresh indicator.
 */
package com.mivorio.dev468896.app507411;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev468896.app507411.FeedContract.ChannelTable;
import com.mivorio.dev468896.app507411.FeedContract.ItemTable;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, FeedListenerHolder.ItemClickListener, FeedListenerHolder.ItemShareListener {

    /**
     * Read on every item click. OPEN_LINK_IN_APP and SHOW_RSS_CONTENT both open
     * getDetailActivityClass, with the OPEN_LINK_IN_APP extra true and false respectively.
     * OPEN_LINK_IN_BROWSER hands the link to BrowserLauncher instead.
     */
    public enum LinkOpenMode {SHOW_RSS_CONTENT, OPEN_LINK_IN_APP, OPEN_LINK_IN_BROWSER}

    /**
     * -1 means unset. onCreate fills it from ShareTextProvider.getFeedId only when it is still -1,
     * and onItemClick uses it to look up the title passed to the detail screen.
     */
    int feedId = -1;

    /**
     * Id of this feed's channel row, parsed from the URI that loadFeed's insert returns; it stays
     * -1 until then. It filters the item loader, goes to the detail screen as CHANNELID, and picks
     * the row whose last_update is blanked and rewritten.
     */
    private long channelId = -1;

    private RSSStartReceiver startReceiver;
    /**
     * Set only by loadFeed when it starts a fetch, and cleared only by unregisterResponseReceiver.
     * loadFeed does nothing while it is non-null.
     */
    private RSSResponseReceiver responseReceiver;

    private MenuItem refreshItem;
    /**
     * Records a beginRefresh that arrived before onCreateOptionsMenu found the refresh item, so
     * the indicator can start once the menu exists.
     */
    private boolean refreshPending;

    /**
     * Set by onCreate; loadFeed and both receivers compare against it.
     */
    private String feedUrl;

    /**
     * Read once in onCreate into feedUrl. A null or empty value makes loadFeed do nothing and
     * skips starting the item loader.
     */
    protected abstract String getFeedUrl();

    protected abstract LinkOpenMode getLinkOpenMode();

    protected abstract boolean isMediaSupported();

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    /**
     * Called by every endRefresh, including the one in onPause, whether or not a refresh was
     * running.
     */
    protected abstract void onRefreshStopped();

    /**
     * Called by loadFeed only for non-forced fetches. Forced fetches, which come from the refresh
     * menu item, skip it.
     */
    protected abstract void showProgress();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getAnalyticsTitle();
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    /**
     * onCreate and onResume both call this, so on first launch it runs twice; the null check keeps
     * the receiver from being registered a second time.
     */
    private void registerStartReceiver() {
        // Register for the start message from RssService
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507411.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Nulling the field after unregistering is what lets the next loadFeed start a new fetch.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }

    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that it only sets
     * refreshPending, and onCreateOptionsMenu calls back here to replay it.
     */
    protected final void beginRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            // The menu is not created yet; start the refresh indicator once it is
            refreshPending = true;
        }
    }

    /**
     * Works whether or not a refresh is running. It collapses the action view if the menu exists,
     * notifies the subclass and drops any pending start.
     */
    protected final void endRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        onRefreshStopped();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before loadFeed runs; otherwise loadFeed would see null and skip the fetch.
        feedUrl = getFeedUrl();

        if (feedId == -1) {
            feedId = ShareTextProvider.getFeedId(this);
        }

        //Register for start message from RssService
        registerStartReceiver();

        // Start the feed
        loadFeed(false);

        // loadFeed must run first. initLoader calls onCreateLoader at once when no loader 1 exists
        // yet, and that query binds channelId, which loadFeed has just set.
        if (feedUrl != null && !feedUrl.equals("")) {
            LoaderManager mgr = getSupportLoaderManager();

            mgr.initLoader(1, null, this);
        }

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(Cursor cursor, int position) {

        // Negative positions are ignored. The link is read from the cursor's current row, without
        // moving the cursor to position.
        if (position >= 0) {

            String rawLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            Intent intent = null;

            LinkOpenMode mode = getLinkOpenMode();
            switch (mode) {
                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case SHOW_RSS_CONTENT:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserLauncher.openUrl(this, rawLink);
                    } catch (ActivityNotFoundException e) {
                        // A URL with no activity to handle it ends in a short toast instead of a
                        // crash.
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // In browser mode intent stays null, so extras are set only for the two detail modes.
            // These keys are the ones RSSContentActivity.onCreate reads.
            if (mode != LinkOpenMode.OPEN_LINK_IN_BROWSER) {
                // The detail loader queries the same channel with the same selection and null sort
                // order, so this list index is reused there as the starting page.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ShareTextProvider.getTitle(this, feedId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());

                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss71414);
            }
            // If the detail activity cannot be resolved, the click does nothing.
            if (intent != null) {
                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException ignored) {

                }
            }
        }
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

        // channelId is bound as text. Before loadFeed finds the channel, the query runs with
        // channel_id = -1.
        String selection = "channel_id = ?";
        String[] selectionArgs = {Long.toString(channelId)};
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

        // If the menu has no refresh item, refreshItem stays null and beginRefresh keeps
        // deferring.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending) {
            beginRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object data) {
        Cursor cursor = (Cursor) data;
        // Loader 1 is the only loader this class starts; its cursor goes to the recycler base
        // through swapCursor.
        if (cursorLoader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // Dropping the cursor here lets the loader close it while the list no longer reads from
        // it.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh) {
            // A forced load skips the five-minute check, but it still does nothing while an
            // earlier fetch is waiting for its result.
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receivers are unregistered here and re-registered in onResume, so broadcasts are handled
        // only while the activity is in the foreground.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        endRefresh();

        // Stopping the service can cut a fetch short after last_update was blanked. That empty
        // value then makes onResume's loadFeed(false) fetch again.
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();

        // On return from the background, a last update older than five minutes starts a new fetch.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void shareItem(Cursor cursor, int position) {
        if (position >= 0) {

            // Create the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String rawLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // The shared text is "title: link", or just the link when the title is empty.
            if (!title.equals("")) {
                title += ": ";
            }
            // For the title Storm warning and link L, the shared text is Storm warning: L.
            shareIntent.putExtra(Intent.EXTRA_TEXT, title + rawLink);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Loads the specified RSS feed.
     *
     * @param force True; load the feed from the source address; False; load the feed only if past the update period.
     */
    public final void loadFeed(boolean force) {
        // A second call during startup returns here without work when the first one already
        // started a fetch.
        if ((responseReceiver == null && feedUrl != null) && !feedUrl.equals("")) {
            //If we are already refreshing, then return.

            ContentResolver resolver = getContentResolver();

            //Ensure the feed is in the database and get the channel id
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // The insert carries the URL as both title and link. The returned URI names the
            // channel row whose id and last_update are used below.
            Uri uri = resolver.insert(ChannelTable.CONTENT_URI, values);
            String now = DateFormats.nowString();

            //Is the feed current enough not to need updating?
            //Yes if: update is not being forced
            //AND the update date is not null
            //AND now is not later than the update date + 5 minutes.
            //Otherwise no.
            boolean doUpdate = false;

            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // parseId takes the numeric last path segment of the insert URI.
                    channelId = ContentUris.parseId(uri);

                    if (!force) {
                        String updateDateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                        Date updateDate;

                        if (updateDateString == null || updateDateString.equals("")) {
                            doUpdate = true;
                        } else {
                            updateDate = DateFormats.parse(updateDateString);
                            // A stored date that cannot be parsed counts as stale.
                            if (updateDate == null) {
                                doUpdate = true;
                            } else {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(updateDate);
                                // Worked example: last_update 10:00 gives an expiry of 10:05. At
                                // 10:04 the expiry is after now and no fetch runs; at 10:06 it is
                                // before now and one does. At exactly 10:05 the dates compare
                                // equal, so there is no fetch.
                                calendar.add(Calendar.MINUTE, 5);
                                Date expiryDate = calendar.getTime();
                                Date currentDate = DateFormats.parse(now);
                                // If either date fails to parse, an update is also forced.
                                if (expiryDate != null && currentDate != null) {
                                    doUpdate = expiryDate.compareTo(currentDate) < 0;
                                } else {
                                    doUpdate = true;
                                }
                            }
                        }
                    } else {
                        doUpdate = true;
                    }

                    cursor.close();
                }
            }

            if (doUpdate) {
                if (!force) {
                    showProgress();
                }
                // The receiver is registered before startService, so the service's result
                // broadcast has a listener.
                IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507411.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Blanking last_update means a fetch that is cut short leaves the channel stale,
                // so the next non-forced loadFeed fetches again. The response receiver writes the
                // real time on completion.
                values = new ContentValues();
                values.put("last_update", "");
                resolver.update(ChannelTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

                final Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

                startService(rssIntent);
            } else {
                //If we are not doing an update and we have registered for the complete message, then remove the registration
                unregisterResponseReceiver();
            }
        }
    }

    // Broadcast receiver to respond to the service reporting that it had started processing
    public class RSSStartReceiver extends BroadcastReceiver {
        public RSSStartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the URL from the broadcast intent
            String url = intent.getStringExtra("URL");

            // If there is a URL
            if (url != null) {
                // Broadcasts for other feed URLs are ignored; this inner class reads the enclosing
                // activity's feedUrl.
                if (url.equals(feedUrl)) {
                    beginRefresh();
                }
            }
        }
    }

    // Broadcast receiver to receive status broadcasts from the Intent service
    @SuppressWarnings("WeakerAccess")
    public class RSSResponseReceiver extends BroadcastReceiver {
        public RSSResponseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the URL from the broadcast intent
            String url = intent.getStringExtra("URL");

            // A true STARTING value marks a progress broadcast; false marks the end of processing.
            boolean starting = intent.getBooleanExtra("STARTING", false);

            //We have started to process the feed
            if (intent.getAction().equals("com.mivorio.dev468896.app507411.intent.action.FEED_STARTING")) {
                beginRefresh();
            } else {
                // If there is a URL
                if (url != null) {
                    if (url.equals(feedUrl)) {
                        if (starting) {
                            beginRefresh();
                        } else {
                            // On completion the indicator stops. Unregistering also clears
                            // responseReceiver so loadFeed can run again. Stamping last_update
                            // with the current time then starts a new five-minute window.
                            endRefresh();

                            unregisterResponseReceiver();

                            String now = DateFormats.nowString();

                            //Update channel to say that it has been updated
                            ContentResolver resolver = getContentResolver();

                            ContentValues values = new ContentValues();
                            values.put("last_update", now);
                            resolver.update(ChannelTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
                        }
                    }
                }
            }
        }
    }
}
