/*
 * Tests the playlist model and the two playlist managers. Podcast tests drive
 * Podcast15107_PlaylistManager as an IntentService, one request at a time: intent builds a SAVE or
 * LOAD request with a filename and a maximum age, handle runs it and idles the main looper, and
 * the local receiver collects the broadcast sent in reply. The manager's static current playlist
 * is shared between tests, so setUp clears it and save clears it again after writing. Other tests
 * call next and previous directly, and the Radio125979 screen is checked from start to list
 * against the stub web server.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist model through the playlist managers, and Radio125979's list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of the podcast manager's action and broadcast names; the helpers add "action." or
	 * "broadcast." and then the name.
	 */
	static final String PODCAST = "com.mivorio.dev468896.app507411.Podcast15107.PlaylistManager.";
	/**
	 * Prefix of the extras the manager reads and sends: FILENAME, MAX_AGE_MILLISECS, PLAYLIST_ID
	 * and STATUS.
	 */
	static final String EXTRA = "com.mivorio.dev468896.app507411.PlaylistManager.extra.";
	/**
	 * File in the app's files directory that save writes and that the LOAD requests read back.
	 */
	private static final String FILE = "test_playlist.json";
	/**
	 * One day is 86,400,000 ms. It is the maximum age for loads and the unit used to make the file
	 * older.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Application app;
	private StubWebServer server;
	/**
	 * The receiver adds to this list and handle clears it before each request, so each request's
	 * broadcasts are counted on their own.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestWeb.start();
		IntentFilter filter = new IntentFilter();
		// Only these four broadcasts reach the receiver; any other reply would leave handle's
		// count at zero.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PODCAST + "broadcast." + name);
		}
		// An IntentFilter matches only when it holds every category of the intent. Adding the
		// default category lets broadcasts that carry it still match, and intents with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The static playlist outlives a single test in the same process, so each test starts with
		// none.
		Podcast15107_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	/**
	 * Collects the item titles in index order so that whole playlists can be compared as arrays.
	 */
	static String[] tracks(Playlist playlist) {
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; i++) titles[i] = playlist.getItem(i).title;
		return titles;
	}

	/**
	 * Builds a playlist with id "list", name "Four" and current index 0. The four arrays are read
	 * in parallel: the i-th entry of each makes one track. There is one track for each source
	 * kind: asset, remote, stream and local.
	 */
	private static Playlist fourTracks() {
		String[] urls = { "a.mp3", "http://files.example.com/b.mp3", "http://radio.example.com/c", "/sdcard/d.mp3" };
		Playlist playlist = new Playlist.PlaylistExpander("list", "Four").addTracks(urls,
				new String[] { "A", "B", "C", "D" }, new String[] { "a", "b", "c", "d" },
				new String[] { "asset", "remote", "stream", "local" }).build();
		playlist.setCurrentIndex(0);
		return playlist;
	}

	private Intent intent(String action, String filename, long maxAge) {
		// Explicit intent for the podcast manager. A maxAge of 0 is used for saves and, in
		// fileOlderThanMaxAgeIsStale, for a load that takes an old file.
		Intent intent = new Intent(PODCAST + "action." + action, null, app, Podcast15107_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** Runs one request of the podcast manager and returns the broadcast it sent. */
	private Intent handle(Intent intent) {
		broadcasts.clear();
		Robolectric.buildIntentService(Podcast15107_PlaylistManager.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers on the main looper, so the looper must be idled before
		// the broadcasts are counted. Exactly one reply per request is required.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	/**
	 * Makes the playlist current, saves it, and then clears the static playlist, so that a later
	 * load can only get its data from the file.
	 */
	private void save(Playlist playlist) {
		Podcast15107_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(PODCAST + "broadcast.PLAYLIST_SAVED", handle(intent("SAVE", FILE, 0)).getAction());
		Podcast15107_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void savedPlaylistLoadsBackEqual() {
		Playlist saved = fourTracks();
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		// These fields are set on one item only, so the round trip has to keep per-item optional
		// values and not only defaults.
		saved.getItem(1).pubDate = "Mon, 01 Jun 2026 08:00:00 GMT";
		saved.getItem(1).duration = 95;
		save(saved);

		Intent loaded = handle(intent("LOAD", FILE, DAY));
		assertEquals(PODCAST + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load within the maximum age leaves the stored status at FRESH.
		assertEquals(PlaylistStatus.FRESH, Podcast15107_PlaylistManager.readStatus(app));
		Playlist playlist = Podcast15107_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object, yet isSameAs must still hold against the saved one.
		assertNotSame(saved, playlist);
		assertTrue(playlist.isSameAs(saved));
		assertEquals("Four", playlist.name);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(2, playlist.getCurrentIndex());
		assertArrayEquals(tracks(saved), tracks(playlist));
		for (int i = 0; i < saved.size(); i++) {
			AudioItem a = saved.getItem(i), b = playlist.getItem(i);
			assertTrue(a.isSameItem(b));
			assertEquals(a.source, b.source);
			assertEquals(a.description, b.description);
			assertEquals(a.pubDate, b.pubDate);
			assertEquals(a.duration, b.duration);
		}
	}

	@Test
	public void fileOlderThanMaxAgeIsStale() {
		save(fourTracks());
		// Moving the file's time back two days puts it past the one-day limit of the next load.
		assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * DAY));

		Intent result = handle(intent("LOAD", FILE, DAY));
		assertEquals(PODCAST + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		// The STATUS extra holds the status as its name in a string.
		assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
		assertNull(Podcast15107_PlaylistManager.getCurrentPlaylist());
		// Without an age limit the same file is taken.
		assertEquals(PODCAST + "broadcast.PLAYLIST_LOADED", handle(intent("LOAD", FILE, 0)).getAction());
	}

	@Test
	public void missingFileIsNotFound() {
		Intent result = handle(intent("LOAD", "no_such_playlist.json", DAY));
		assertEquals(PODCAST + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fileThatIsNotAPlaylistIsNotLoaded() throws Exception {
		// Writes JSON that is cut short, so the file exists but cannot be read as a playlist.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE));
		out.write("{\"id\":".getBytes("UTF-8"));
		out.close();
		Intent result = handle(intent("LOAD", FILE, DAY));
		assertEquals(PODCAST + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
		assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
		assertNull(Podcast15107_PlaylistManager.getCurrentPlaylist());

		// The radio manager gives the same status for the same broken file, read through getStatus
		// since no receiver listens for its broadcasts.
		Robolectric.buildIntentService(Radio125979_PlaylistManager.class,
				Radio125979_PlaylistManager.createLoadIntent(app, FILE)).create().handleIntent();
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio125979_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelledLoadPublishesNothing() {
		save(fourTracks());
		IntentServiceController<Podcast15107_PlaylistManager> controller =
				Robolectric.buildIntentService(Podcast15107_PlaylistManager.class, intent("LOAD", FILE, DAY)).create();
		// CANCEL reaches the service through onStartCommand before the queued LOAD is handled, so
		// the load starts already cancelled.
		controller.get().onStartCommand(new Intent(PODCAST + "action.CANCEL", null, app, Podcast15107_PlaylistManager.class), 0, 1);
		// Drops the reply left over from save, so only broadcasts from the cancelled load remain.
		broadcasts.clear();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		// Only the last broadcast is checked, so broadcasts sent before the ERROR are allowed.
		assertEquals(PODCAST + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast15107_PlaylistManager.readStatus(app));
		assertNull(Podcast15107_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist playlist = fourTracks();
		playlist.setCurrentIndex(3);
		// With no repeat and the index at 3, the last track, a track end gives -1 and the index
		// stays at 3. A manual next wraps round to 0, and previous at 0 stays at 0.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK: a track end plays index 0 again, while a manual next still moves on to 1.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		// ALL_TRACKS: a track end at 3 wraps round to 0, and previous from 0 wraps back to 3.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, playlist.previous());
	}

	@Test
	public void shufflePlaysEachTrackOnceThenGoesBack() {
		Playlist playlist = fourTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		boolean[] played = new boolean[4];
		// Index 0 counts as played because the current index starts there.
		played[0] = true;
		int[] order = new int[4];
		for (int i = 1; i < 4; i++) {
			order[i] = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
			assertTrue(!played[order[i]]);
			played[order[i]] = true;
		}
		// Once all four tracks have played, a track end gives -1. previous then walks back through
		// the shuffle order in reverse, down to the first track, 0.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(order[2], playlist.previous());
		assertEquals(order[1], playlist.previous());
		assertEquals(0, playlist.previous());
	}

	/** Runs the Radio125979 playlist manager's requests that the screen started. */
	static void runRadioManager(Application app) {
		Intent intent;
		// Takes recorded service starts in order and runs only those for the radio manager; the
		// others are dropped. The looper is idled after each, so work posted to the main thread
		// runs before the next start is read.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Radio125979_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildIntentService(Radio125979_PlaylistManager.class, intent).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void radioListsItsStationsWithTheStreamsOfItsStationList() {
		// Both audio actions are made unbindable, so the screen's binds to those services never
		// connect.
		shadowOf(app).declareActionUnbindable("com.mivorio.dev468896.app507411.audio.action.START");
		shadowOf(app).declareActionUnbindable("com.mivorio.dev468896.app507411.AudioCache.action.START");
		ActivityController<Radio125979> controller = Robolectric.buildActivity(Radio125979.class).setup();
		Radio125979 radio = controller.get();
		runRadioManager(app);

		Playlist playlist = Radio125979_PlaylistManager.getCurrentPlaylist();
		assertArrayEquals(new String[] { "Radio One", "Radio Two Live", "Radio Two Talk", "Jingle" }, tracks(playlist));
		// The third entry plays its stream URL, and its source is a stream.
		assertEquals("http://radio2.example.com:8000/talk", playlist.getItem(2).url);
		assertTrue(playlist.getItem(2).source.isStream());
		assertTrue(playlist.getItem(3).isDownloadable());
		// Loading also saves the playlist under the screen's own file name.
		assertTrue(new File(app.getFilesDir(), "Radio125979_playlist.json").exists());

		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		// RecyclerView binds its view holders only during layout; without this,
		// findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(4, list.getAdapter().getItemCount());
		TextView row = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playlist_item_title);
		assertEquals("Radio Two Live", row.getText().toString());
		controller.destroy();
	}
}
