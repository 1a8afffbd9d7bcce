/*
 * Robolectric tests of Radio125979's track info dialog: a stream row shows the figures from the
 * station's status page, a remote file row shows its tags or, if they can't be read, the row's own
 * title, and a status page that failed once is not requested again. Each test starts a
 * StubWebServer behind the proxy setting, refuses the audio service binding, sets up the screen
 * and runs PlaylistTest.runRadioManager. trackInfo then lays out the list, builds the row's
 * context menu, selects the track info entry and polls until the screen's showingTrackInfo flag is
 * set.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;

/** Radio125979's "track info" dialog, opened from the context menu of its list rows. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** Rows of the Radio list: the radio1 stream first, the remote jingle last. */
	private static final int STREAM = 0;
	private static final int JINGLE = 3;
	private static final String JINGLE_URL = "http://files.example.com/jingle.mp3";
	/**
	 * The expected dialog texts join their lines with the platform line separator, so they are
	 * built with it rather than a literal newline.
	 */
	private static final String NL = System.getProperty("line.separator");

	private Application app;
	private StubWebServer server;
	private Radio125979 radio;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Started before the screen so the proxy properties are already set when the screen's
		// first requests go out; tearDown stops the server and clears them.
		server = TestWeb.start();
		shadowOf(app).declareActionUnbindable("com.mivorio.dev468896.app507411.audio.action.START");
		// setup() runs create, start, resume and visible, so the list can be measured and laid out
		// later in trackInfo.
		radio = Robolectric.buildActivity(Radio125979.class).setup().get();
		PlaylistTest.runRadioManager(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Picks "Track info" in the row's context menu and waits for the info dialog. */
	private AlertDialog trackInfo(int position) throws Exception {
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		// A RecyclerView creates no view holders until it is measured and laid out, and
		// findViewHolderForAdapterPosition would then return null; 800 px must be tall enough to
		// hold the JINGLE row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// ContextMenuBuilder is a hidden platform class, so it is made by reflection;
		// createContextMenu then fills it through the row's context menu listener.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(radio);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		MenuItem entry = null;
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by visible title; if two share it the last one wins, and
			// assertNotNull fails if none matches.
			if (menu.getItem(i).getTitle().toString().equals(radio.getString(R.string.audio_context_menu_track_info))) entry = menu.getItem(i);
		}
		assertNotNull(entry);
		// The dialog isn't shown by this call itself, so the loop below waits for it.
		assertTrue(radio.onContextItemSelected(entry));
		// Up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so work posted
		// from other threads can run.
		for (int i = 0; i < 400 && !radio.showingTrackInfo; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(radio.showingTrackInfo);
		// Taken as the info dialog because showingTrackInfo has just become true.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Gives null for any view that isn't VISIBLE, so a test compares only text that is shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertHidden(AlertDialog dialog, int... ids) {
		// Requires GONE exactly; an INVISIBLE view fails.
		for (int id : ids) assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}

	@Test
	public void streamShowsTheServersListenersAndBitrate() throws Exception {
		AlertDialog dialog = trackInfo(STREAM);

		// The two separators put an empty line between the item's name and the now-playing line.
		assertEquals("Radio One" + NL + NL + "Example Artist - Morning Song", text(dialog, R.id.title_text));
		// These figures come from the page the server returns for /7.html.
		assertEquals("Server online" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 12" + NL
				+ "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals("A live station", text(dialog, R.id.description_text));
		assertHidden(dialog, R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_text);
		// Exactly one request shows the dialog fetched the status page once, through the proxy.
		assertEquals(1, server.hits("/7.html"));
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception {
		// The retriever's shadow matches metadata by DataSource, so it must be made from
		// JINGLE_URL exactly as the app passes it.
		DataSource source = DataSource.toDataSource(JINGLE_URL);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Ident");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		AlertDialog dialog = trackInfo(JINGLE);

		assertEquals("Morning Ident", text(dialog, R.id.title_text));
		assertEquals("The Station Band", text(dialog, R.id.artist_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("Idents", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals("A short recording", text(dialog, R.id.description_text));
		assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
		// A file row must not request the stream's status page.
		assertEquals(0, server.hits("/7.html"));
	}

	@Test
	public void unreadableFileShowsTheItemsOwnTitle() throws Exception {
		// Makes the retriever throw for this URL, so the dialog falls back to the row's title and
		// hides the tag fields.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(JINGLE_URL), new IllegalArgumentException("no tags"));

		AlertDialog dialog = trackInfo(JINGLE);

		assertEquals("Jingle", text(dialog, R.id.title_text));
		assertEquals("A short recording", text(dialog, R.id.description_text));
		assertHidden(dialog, R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
	}

	@Test
	public void unreachableStatusPageIsNotFetchedAgain() throws Exception {
		// The proxy now points at a port where nothing listens
		ServerSocket closed = new ServerSocket(0);
		// Port 0 lets the system pick a free port; once the socket is closed, connections to that
		// port are refused.
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));

		AlertDialog dialog = trackInfo(STREAM);
		assertEquals("Radio One", text(dialog, R.id.title_text));
		assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
		// Presses the positive button and idles the looper so the first dialog is done before the
		// second one opens.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With the page reachable again, the failed address still isn't asked for
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		dialog = trackInfo(STREAM);
		assertEquals("Radio One", text(dialog, R.id.title_text));
		assertHidden(dialog, R.id.shoutcast_text);
		// Zero hits across both opens: the first request never reached the server, and the second
		// open made none.
		assertEquals(0, server.hits("/7.html"));
	}
}
