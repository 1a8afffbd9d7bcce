/*
 * Runs the Rss71414 feed screen against the stub web server, using the real RssService, content
 * provider and detail screen. Robolectric only records service starts, so runFeedService takes the
 * recorded start and runs RssService on it directly. The list then fills through a loader query
 * off the main thread, so waitFor checks a condition again and again while idling the main looper.
 * loadedList joins the two steps: run the service, then wait for three rows. The server counts
 * requests per path, which shows whether the feed was fetched or stored items were used.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** The feed screen through its real service, provider and detail screen, against the stub web server. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    private StubWebServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestWeb.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensAndListsTheFeedItems() throws Exception {
        ActivityController<Rss71414> controller = Robolectric.buildActivity(Rss71414.class).setup();
        RecyclerView list = loadedList(controller.get());

        // Opening the screen fetches the feed exactly once.
        assertEquals(1, server.hits("/rss.xml"));
        View first = row(list, 0);
        assertEquals("First story", text(first, R.id.rss_item_title));
        assertEquals("Summary & more of the first story.", text(first, R.id.rss_item_summary));
        assertEquals(View.VISIBLE, first.findViewById(R.id.rss_item_date).getVisibility());
        // The first story shows a date and a thumbnail, while the third story's thumbnail is
        // hidden.
        assertEquals(View.VISIBLE, first.findViewById(R.id.rss_item_thumb).getVisibility());
        assertEquals("Third story", text(row(list, 2), R.id.rss_item_title));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.rss_item_thumb).getVisibility());
        // A still-expanded refresh action view would mean the refresh had not ended; the message
        // names that case.
        assertEquals("Refreshing is over", false, refreshItem(controller.get()).isActionViewExpanded());
    }

    @Test
    public void secondOpenWithinFiveMinutesUsesStoredItemsWhileMenuRefreshFetches() throws Exception {
        ActivityController<Rss71414> first = Robolectric.buildActivity(Rss71414.class).setup();
        loadedList(first.get());
        first.pause().stop().destroy();
        // Clearing the recorded starts means the next check sees only starts made by the second
        // screen.
        shadowOf(app).clearStartedServices();

        Rss71414 second = Robolectric.buildActivity(Rss71414.class).setup().get();
        waitForRows(second, 3);
        // The second screen starts no RssService, and its three rows come from the items already
        // stored.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(second).clickMenuItem(R.id.refresh);
        // A refresh from the menu still starts the service, so the server sees a second request.
        runFeedService();
        assertEquals(2, server.hits("/rss.xml"));
        Cursor items = app.getContentResolver().query(FeedContract.ItemTable.CONTENT_URI, null, null, null, null);
        // The second fetch returns the same three items, and the provider must not store them
        // twice.
        assertEquals("items already stored are not added again", 3, items.getCount());
        items.close();
    }

    @Test
    public void unreachableFeedKeepsTheListAndEndsTheRefresh() throws Exception {
        Rss71414 activity = Robolectric.buildActivity(Rss71414.class).setup().get();
        RecyclerView list = loadedList(activity);
        // Requests sent through the proxy go to this now-closed port and fail.
        int port = server.getPort();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runFeedService();
        idle();

        // The failed refresh leaves the three stored rows in place and collapses the refresh view.
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(refreshItem(activity).isActionViewExpanded());
        // The refresh has ended, so a new one may start.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingSecondItemOpensItsPageAndSharingSendsTitleAndLink() throws Exception {
        Rss71414 activity = Robolectric.buildActivity(Rss71414.class).setup().get();
        View second = row(loadedList(activity), 1);

        // The share button starts a chooser whose EXTRA_INTENT holds the send intent. Its text is
        // the title, a colon, a space and the link.
        second.findViewById(R.id.rss_item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Second story: http://www.example.com/news/2", send.getStringExtra(Intent.EXTRA_TEXT));

        second.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        // The pager's cursor is filled off the main thread, so the test waits until it holds all
        // three items.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        idle();
        // The pager opens on the tapped row's position, 1.
        assertEquals(1, pager.getCurrentItem());
        // A reload of the items keeps the page that the user moved to.
        final Cursor shown = ((CursorPagerAdapter) pager.getAdapter()).getCursor();
        pager.setCurrentItem(2, false);
        // Notifying a change on the item URI makes the loader query again.
        app.getContentResolver().notifyChange(FeedContract.ItemTable.CONTENT_URI, null);
        waitFor(() -> ((CursorPagerAdapter) pager.getAdapter()).getCursor() != shown);
        // After the reload the pager stays on page 2 rather than going back to the tapped
        // position.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1, false);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("Second story", text(page.getView(), R.id.rss_content_title));
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.rss_content_web));
        // The story body is loaded into the web view as data with a base URL, with its markup
        // kept.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Full text of the <b>second</b> story."));

        shadowOf(content).clickMenuItem(R.id.share);
        assertEquals("Second story: http://www.example.com/news/2",
                shadowOf(content).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void brokenFeedChangesNothingButStillReportsTheEnd() throws Exception {
        // Runs the service directly on a broken feed, with no screen, and passes the URL, channel
        // id and media flag as extras.
        Intent intent = new Intent(app, RssService.class).putExtra("URL", "http://feeds.example.com/rss_broken.xml")
                .putExtra("CHANNEL_ID", 7L).putExtra("MEDIA_SUPPORT", true);
        Robolectric.buildIntentService(RssService.class, intent).create().handleIntent();

        Cursor items = app.getContentResolver().query(FeedContract.ItemTable.CONTENT_URI, null, null, null, null);
        assertEquals(0, items.getCount());
        items.close();
        // The broadcast at index 1 is taken as the end report. STARTING defaults to true here, so
        // a missing extra fails the check.
        Intent last = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.mivorio.dev468896.app507411.intent.action.FEED_PROCESSED", last.getAction());
        assertEquals("http://feeds.example.com/rss_broken.xml", last.getStringExtra("URL"));
        assertFalse(last.getBooleanExtra("STARTING", true));
    }

    /** Runs the RssService start the screen asked for. */
    private void runFeedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its writes are done when
        // this returns.
        Robolectric.buildIntentService(RssService.class, intent).create().handleIntent();
    }

    private RecyclerView loadedList(Rss71414 activity) throws Exception {
        runFeedService();
        return waitForRows(activity, 3);
    }

    /** Waits for the loader's background query, then lays the rows out. */
    private RecyclerView waitForRows(Rss71414 activity, final int rows) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        // 2000 px is tall enough for all three rows to be laid out and bound, which row needs for
        // positions up to 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // fails on a position that was never bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static android.view.MenuItem refreshItem(Rss71414 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries at most 300 rounds of 10 ms, about 3 seconds. Each round idles the main looper, so
        // results posted from the background are delivered.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The condition is checked once more after the loop, so running out of rounds fails with
        // "timed out".
        assertTrue("timed out", condition.call());
    }
}
