/*
 * Robolectric tests that open Podcast15107_Episode on a one-episode playlist and drive
 * AudioCacheService through its options and context menus. They check the downloaded file in the
 * cache directory, the status text, the menus and the broadcasts. setUp mounts external storage,
 * registers null for audio_cache.dat and installs ServiceHost before taking the cache service.
 * Downloads run on FileDownloader's worker thread, so tests settle the host, or poll with
 * waitForStatus, before reading results.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.widget.TextView;

import com.mivorio.dev468896.app507411.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The episode screen's download, cancel, delete and "download and play", with the stub server behind the proxy. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadTest {
	private static final String EP1 = "http://podcasts.example.com/episode1.mp3";

	private Application app;
	private StubWebServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestWeb.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService.registerCache("audio_cache.dat", null);
		ServiceHost.install();
		cache = ServiceHost.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Podcast15107_Episode open(String url) {
		Playlist playlist = new Playlist();
		playlist.id = "podcast";
		// One item titled "Episode One" at index 0, which the screen finds through the current
		// playlist.
		playlist.items.add(new AudioItem(url, "Episode One", null, AudioItem.Source.REMOTE));
		Podcast15107_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast15107_Episode episode = Robolectric.buildActivity(Podcast15107_Episode.class,
				new Intent(app, Podcast15107_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		ServiceHost.settle(2000);
		return episode;
	}

	private static String status(Podcast15107_Episode episode) {
		return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
	}

	/** The context menu the screen builds for its play button. */
	private static ContextMenu contextMenu(Podcast15107_Episode episode) throws Exception {
		// ContextMenuBuilder is internal to the framework, so it is built by reflection with the
		// activity as its context.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(episode);
		// The screen fills the menu for its play button, with no menu info passed.
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
		return menu;
	}


	/** Whether the options menu, as the toolbar shows it once it is prepared again, has Delete. */
	private static boolean menuOffersDelete(Podcast15107_Episode episode) {
		// invalidateOptionsMenu only schedules the rebuild; idling the main looper runs it before
		// the toolbar menu is read.
		episode.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible();
	}

	private void waitForStatus(String url, CacheStatus status) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, running main looper work in between so status
		// updates from the worker thread arrive. The assertion after the loop fails with the last
		// status seen.
		for (int i = 0; i < 100 && cache.getStatus(url) != status; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status, cache.getStatus(url));
	}

	@Test
	public void downloadFromTheMenuCachesTheFileAndDeleteRemovesIt() throws Exception {
		Podcast15107_Episode episode = open(EP1);
		// The context menu lacks item 19 before the download; the item appears once the episode is
		// cached and is gone again after delete.
		assertNull(contextMenu(episode).findItem(19));

		shadowOf(episode).clickMenuItem(R.id.download);
		ServiceHost.settle(3000);

		File file = new File(cache.getPath(EP1));
		// The file sits directly in the cache directory and matches the server's bytes exactly.
		assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File(StubWebServer.ROOT, "episode1.mp3").toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(EP1));
		assertEquals(episode.getString(R.string.cache_status_downloaded), status(episode));
		assertNotNull(contextMenu(episode).findItem(19));
		assertTrue(menuOffersDelete(episode));

		shadowOf(episode).clickMenuItem(R.id.delete);
		ServiceHost.settle(2000);
		assertFalse(file.exists());
		assertFalse(cache.isCached(EP1));
		assertEquals(episode.getString(R.string.status_deleted), status(episode));
		// Delete also shows a toast confirming the removal.
		assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(contextMenu(episode).findItem(19));
	}

	@Test
	public void aScreenOpenedBeforeTheCacheMapLoadsOffersDeleteOnceItHas() throws Exception {
		// An empty file already in the cache directory, referenced by a saved DOWNLOADED entry, so
		// loading the map is all it takes for it to count as cached.
		File file = new File(cache.cache.getDirectory(), "episode1.mp3");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		AudioCacheMap saved = new AudioCacheMap();
		saved.setPinned(EP1, true);
		saved.setPath(EP1, file.getPath());
		saved.setProgress(EP1, 0, CacheStatus.DOWNLOADED);
		saved.save(app, "audio_cache.dat", new CancelSignal());

		Podcast15107_Episode episode = open(EP1);

		// as the LOADED broadcast left the menu, not prepared again
		android.view.Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		assertTrue(cache.isCached(EP1));
		assertTrue(menu.findItem(R.id.delete).isVisible());
		// Download is hidden whenever Delete is offered.
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void cancelDuringTheDownloadGivesCancelledAndLeavesNoFile() throws Exception {
		Podcast15107_Episode episode = open(EP1);
		// The stub server slows this path so the download is still running when the cancel
		// arrives.
		server.slow("/episode1.mp3", 300);
		shadowOf(episode).clickMenuItem(R.id.download);
		// Tapping download queues FileDownloader as a started service.
		assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		// The host runs the download on the downloader's worker thread; the cancel comes in on the main thread.
		ServiceHost.settle(200);
		// The cancel is sent only once DOWNLOADING is seen, so it hits a running transfer.
		waitForStatus(EP1, CacheStatus.DOWNLOADING);

		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		ServiceHost.settle(3000);
		waitForStatus(EP1, CacheStatus.CANCELLED);

		assertEquals(episode.getString(R.string.cache_status_cancelled), status(episode));
		assertFalse(cache.isCached(EP1));
		// No partial file is left: the cache directory is empty.
		assertEquals(0, new File(cache.cache.getDirectory()).list().length);
	}

	@Test
	public void withoutExternalStorageNothingIsDownloaded() {
		// Storage is removed before the screen opens, so the status stays NONE and the server is
		// never asked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Podcast15107_Episode episode = open(EP1);
		shadowOf(episode).clickMenuItem(R.id.download);
		ServiceHost.settle(2000);

		assertEquals(CacheStatus.NONE, cache.getStatus(EP1));
		assertEquals(0, server.hits("/episode1.mp3"));
		assertFalse(cache.isCached(EP1));
	}

	/** Runs a download of url that the downloader refuses; returns its error message. */
	private String failedDownload(String url) {
		Podcast15107_Episode episode = open(url);
		List<Intent> errors = TestWeb.listen("com.mivorio.dev468896.app507411.FileDownloader.broadcast.ERROR");
		shadowOf(episode).clickMenuItem(R.id.download);
		ServiceHost.settle(3000);

		// A refused download gives ERROR status, no file and exactly one ERROR broadcast from
		// FileDownloader.
		assertEquals(CacheStatus.ERROR, cache.getStatus(url));
		assertEquals(episode.getString(R.string.cache_status_error), status(episode));
		assertFalse(cache.isCached(url));
		assertEquals(0, new File(cache.cache.getDirectory()).list().length);
		assertEquals(1, errors.size());
		return errors.get(0).getStringExtra("com.mivorio.dev468896.app507411.extra.ERROR_MESSAGE");
	}

	@Test
	public void aMissingFileGivesAnError() {
		// A 404 answer from the server gives this message.
		assertEquals("The server answered 404 Not Found", failedDownload("http://podcasts.example.com/missing.mp3"));
	}

	@Test
	public void anHtmlAnswerGivesAnError() {
		// A text/html content type is rejected as not audio even though the server answers.
		assertEquals("Not an audio file: text/html", failedDownload("http://podcasts.example.com/7.html"));
	}

	@Test
	public void downloadAndPlayStartsPlaybackOnceTheFileIsThere() throws Exception {
		Podcast15107_Episode episode = open(EP1);
		AudioService player = ServiceHost.get(AudioService.class);
		// Right after context item 11 is selected, nothing plays yet.
		episode.onContextItemSelected(new RoboMenuItem(11));
		assertFalse(player.isPlaying());
		ServiceHost.settle(3000);

		// Once the download settles, the file is cached and the player's isCached shows playback
		// runs from it.
		assertTrue(cache.isCached(EP1));
		assertTrue(player.isPlaying());
		assertTrue(player.isCached());
	}
}
