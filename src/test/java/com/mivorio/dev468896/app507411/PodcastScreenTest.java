/*
 * Runs the Podcast15107 screen from start to list against the stub web server. Each test builds
 * the activity, then runManager runs the podcast playlist manager requests the screen started,
 * idling the main looper after each one. list lays out the RecyclerView so its rows are bound.
 * Results are read from the manager's static current playlist, from readStatus, and from the
 * server's count of requests per path. setUp clears the static playlist so no test sees the last
 * one's list.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

/** Podcast15107: the episode list from the sample feed, and the way into an episode. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
	private Application app;
	private StubWebServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestWeb.start();
		// The list screens don't need the audio services; left unbound, they never connect.
		shadowOf(app).declareActionUnbindable("com.mivorio.dev468896.app507411.audio.action.START");
		shadowOf(app).declareActionUnbindable("com.mivorio.dev468896.app507411.AudioCache.action.START");
		Podcast15107_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the requests the screen sent to the podcast playlist manager. */
	private void runManager() {
		Intent intent;
		// Starts of other services are taken off the queue and skipped; only podcast manager
		// requests are run.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The intent's component class name decides whether this start belongs to the podcast
			// manager.
			if (Podcast15107_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildIntentService(Podcast15107_PlaylistManager.class, intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static RecyclerView list(Activity activity) {
		// Measuring and laying out at 480 by 800 makes the RecyclerView bind rows; without it the
		// view holders are null.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheEpisodesOfTheFeedAndATapOpensOne() {
		ActivityController<Podcast15107> controller = Robolectric.buildActivity(Podcast15107.class).setup();
		Podcast15107 podcast = controller.get();
		runManager();

		RecyclerView list = list(podcast);
		assertEquals(2, list.getAdapter().getItemCount());
		// Row 0 shows the same episode as playlist item 0, so the list keeps the playlist's order.
		assertEquals("Episode Two", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.playlist_item_title));
		Playlist playlist = Podcast15107_PlaylistManager.getCurrentPlaylist();
		assertEquals("Sample Podcast", playlist.name);
		assertEquals("Mivorio", playlist.author);
		assertEquals("http://podcasts.example.com/cover.png", playlist.imageUrl);
		assertEquals(3723, playlist.getItem(0).duration);
		assertEquals("http://podcasts.example.com/episode1.mp3", playlist.getItem(1).url);
		assertEquals("Mon, 01 Jun 2026 08:00:00 GMT", playlist.getItem(1).pubDate);
		// A feed that was just fetched leaves the status at SAVED. FRESH appears only when a saved
		// file is loaded within its age limit, as in the next test.
		assertEquals(PlaylistStatus.SAVED, Podcast15107_PlaylistManager.readStatus(app));

		// Robolectric only records the started activity, so that intent is used to build the
		// episode screen by hand.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent open = shadowOf(podcast).getNextStartedActivity();
		assertEquals(Podcast15107_Episode.class.getName(), open.getComponent().getClassName());
		Activity episode = Robolectric.buildActivity(Podcast15107_Episode.class, open).setup().get();
		assertEquals("Episode One", text(episode.getWindow().getDecorView(), R.id.title_text));
		// The episode that was tapped is at position 2 of the 2 in the playlist.
		assertEquals("2 of 2", text(episode.getWindow().getDecorView(), R.id.track_text));
		controller.destroy();
	}

	@Test
	public void aFreshSavedPlaylistIsShownWithoutFetchingTheFeed() {
		ActivityController<Podcast15107> first = Robolectric.buildActivity(Podcast15107.class).setup();
		runManager();
		first.destroy();
		// The first opening fetches the feed once.
		assertEquals(1, server.hits("/podcast.xml"));
		// Clearing the in-memory playlist makes the second screen get its list from the saved
		// file.
		Podcast15107_PlaylistManager.setCurrentPlaylist(null);

		ActivityController<Podcast15107> again = Robolectric.buildActivity(Podcast15107.class).setup();
		runManager();
		// Still one request, because the saved file was fresh and the feed was not fetched again.
		assertEquals(1, server.hits("/podcast.xml"));
		assertEquals(PlaylistStatus.FRESH, Podcast15107_PlaylistManager.readStatus(app));
		assertEquals(2, list(again.get()).getAdapter().getItemCount());
		again.destroy();
	}

	@Test
	public void aFeedThatCannotBeReachedLeavesTheListEmptyWithAMessage() {
		// The port is kept before stopping the server, so the proxy can point at a port that is
		// now closed.
		int port = server.getPort();
		server.stop();
		// The proxy setting stays on the closed port, so the feed can't be fetched.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		ActivityController<Podcast15107> controller = Robolectric.buildActivity(Podcast15107.class).setup();
		Podcast15107 podcast = controller.get();
		runManager();

		// When the feed cannot be reached the status is ERROR_EXPANDING, the list stays empty and
		// a toast gives the no-episodes message.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast15107_PlaylistManager.readStatus(app));
		assertEquals(0, list(podcast).getAdapter().getItemCount());
		assertEquals(podcast.getString(R.string.podcast_error_no_episodes), ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}
}
