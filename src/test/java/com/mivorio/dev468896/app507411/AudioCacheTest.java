/*
 * Robolectric tests that drive AudioCacheService and the AudioCacheMap files it saves, loads,
 * updates and merges, with a stub web server started for each test. setUp marks external storage
 * mounted and registers null under every cache file name the tests use, then takes the service
 * from ServiceHost. Background work runs inside ServiceHost.settle, so each test acts, settles,
 * and only then checks the service's map or a map read straight from disk with load. Results also
 * come through broadcasts captured by TestWeb.listen.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev468896.app507411.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The cache files behind AudioCacheService: saving, loading, the updater for other files, preloads and merges. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String EP1 = "http://podcasts.example.com/episode1.mp3";
	private static final String EP2 = "http://podcasts.example.com/episode2.mp3";
	/**
	 * Prefix of AudioCacheService's broadcast actions; the tests append LOADED, DOWNLOADED or
	 * DELETED to it.
	 */
	private static final String BROADCAST = "com.mivorio.dev468896.app507411.AudioCache.broadcast.";
	/**
	 * Prefix of the other services' action names and of every extra key.
	 */
	private static final String PREFIX = "com.mivorio.dev468896.app507411.";

	private Application app;
	private StubWebServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestWeb.start();
		// Downloads need mounted storage; the last test switches it to read-only to see a download
		// refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : new String[] {"audio_cache.dat", "other.dat", "Podcast15107_cache.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
		service = ServiceHost.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}


	/** Stopped by a cancel as it opens its file to save, as onDestroy runs while it works. */
	public static class StoppedSaver extends AudioCacheSaver {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			// onDestroy runs before the stream opens, so the cancel arrives after the saver has
			// decided to write. The test then expects a CANCELLED broadcast and the old file left
			// intact.
			onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	/** Stopped as it opens its file to load, or to save when stopOnSave is set. */
	public static class StoppedUpdater extends AudioCacheUpdater {
		/**
		 * The flag is static, so it must be set before each instance handles its intent, and it
		 * keeps its last value after the test.
		 */
		static boolean stopOnSave;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// With stopOnSave false, the cancel lands while the file is being opened for reading.
			if (!stopOnSave) onDestroy();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			// With stopOnSave true, the cancel lands after the load, as the file is about to be
			// written.
			if (stopOnSave) onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	private AudioCacheMap load(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		// A new map with a CancelSignal that nobody cancels, so the result shows only what is on
		// disk and not the service's map.
		map.load(app, fileName, new CancelSignal());
		return map;
	}

	private File file(String name) throws Exception {
		File file = new File(service.cache.getDirectory(), name);
		file.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists, so a leftover file fails the
		// test here.
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void theMapSavedOnStopLoadsBackWhenTheServiceStartsAgain() {
		service.setCurrentFile("audio_cache.dat");
		service.setProgress(EP1, 42000, CacheStatus.DOWNLOADED);
		service.setPinned(EP1, true);
		service.cache.setPath(EP1, "/cache/ep1.mp3");
		service.setStatus(EP2, CacheStatus.QUEUED);
		AudioCacheService.requestSave(app, service);
		// Saving runs in the background; settle lets it finish before the file is checked.
		ServiceHost.settle(2000);
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		service.onDestroy();

		// Null is registered again before the new service starts, so its entries have to come from
		// the saved file, as the single LOADED broadcast confirms.
		AudioCacheService.registerCache("audio_cache.dat", null);
		List<Intent> loaded = TestWeb.listen(BROADCAST + "LOADED");
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.setCurrentFile("audio_cache.dat");
		// Still false right after setCurrentFile, because loading only completes during settle.
		assertFalse(again.isCached(EP1));
		ServiceHost.settle(2000);

		assertEquals(1, loaded.size());
		assertTrue(again.isCached(EP1));
		assertEquals(42000, again.getProgress(EP1));
		assertEquals(CacheStatus.DOWNLOADED, again.getStatus(EP1));
		assertEquals("/cache/ep1.mp3", again.getPath(EP1));
		assertEquals(CacheStatus.QUEUED, again.getStatus(EP2));
		// EP2's QUEUED status survives the round trip, but a queued entry does not count as
		// cached.
		assertFalse(again.isCached(EP2));
	}

	@Test
	public void aDownloadForAFileThatIsNoLongerCurrentIsMarkedThereByTheUpdater() throws Exception {
		List<Intent> downloaded = TestWeb.listen(BROADCAST + "DOWNLOADED");
		service.setCurrentFile("other.dat");
		// The download starts while other.dat is current. Switching files before settle means it
		// finishes after that file is no longer current.
		assertTrue(service.download(EP1, false));
		service.setCurrentFile("audio_cache.dat");
		ServiceHost.settle(3000);

		// Read from disk: the updater wrote the finished download into other.dat, while the
		// service's map for audio_cache.dat never tracks EP1.
		AudioCacheMap other = load("other.dat");
		assertTrue(other.isCached(EP1));
		assertEquals(CacheStatus.DOWNLOADED, other.getStatus(EP1));
		assertTrue(new File(other.getPath(EP1)).isFile());
		assertFalse(service.isTracked(EP1));
		assertEquals(1, downloaded.size());
		// Exactly one DOWNLOADED broadcast arrives, naming the address in FROM_URI.
		assertEquals(EP1, downloaded.get(0).getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI"));
	}

	@Test
	public void aPreloadedFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
		// Saved under the preload name without being registered, so preload has to read it from
		// disk.
		AudioCacheMap old = new AudioCacheMap();
		old.setPinned(EP2, true);
		old.setPath(EP2, "/cache/ep2.mp3");
		old.setProgress(EP2, 7000, CacheStatus.DOWNLOADED);
		old.save(app, "Podcast15107_cache.dat", new CancelSignal());
		service.setCurrentFile("audio_cache.dat");
		service.setProgress(EP1, 1000, CacheStatus.PAUSED);

		// The merge keeps entries the current map already has, so EP1 stays PAUSED, and it adds
		// EP2 with its 7000 progress.
		service.preload("Podcast15107_cache.dat");
		ServiceHost.settle(2000);
		// After the merge, the preloaded file is deleted and its map unregistered.
		assertFalse(app.getFileStreamPath("Podcast15107_cache.dat").exists());
		assertNull(AudioCacheService.getCacheMap("Podcast15107_cache.dat"));
		assertTrue(service.isCached(EP2));
		assertEquals(7000, service.getProgress(EP2));
		assertEquals(CacheStatus.PAUSED, service.getStatus(EP1));

		// Saving afterwards shows that both the merged entry and the original entry reach
		// audio_cache.dat.
		AudioCacheService.requestSave(app, service);
		ServiceHost.settle(2000);
		AudioCacheMap saved = load("audio_cache.dat");
		assertEquals("/cache/ep2.mp3", saved.getPath(EP2));
		assertEquals(1000, saved.getProgress(EP1));
		// Marked as not found, so it is not loaded again.
		service.preload("Podcast15107_cache.dat");
		// No started service means the second preload of the now-missing file queued no work.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aWholeFileAlreadyAtTheDownloadPathIsTakenWithoutFetchingItAgain() throws Exception {
		service.setCurrentFile("audio_cache.dat");
		File kept = new File(service.cache.getDownloadPath(EP1));
		kept.getParentFile().mkdirs();
		// Three bytes are written at the exact path the download would use.
		Files.write(kept.toPath(), new byte[] {1, 2, 3});
		assertTrue(service.download(EP1, false));
		ServiceHost.settle(2000);

		// The server got no request, and the length still being 3 shows the file was neither
		// fetched nor overwritten.
		assertEquals(0, server.hits("/episode1.mp3"));
		assertTrue(service.isCached(EP1));
		assertEquals(kept.getPath(), service.getPath(EP1));
		assertEquals(3, kept.length());
	}

	@Test
	public void aNewerDownloadOfTheSameAddressReplacesTheOlderFileWhenTheMapLoads() throws Exception {
		// Two real empty files, so the deletion of the older one can be checked.
		File older = file("older.mp3");
		File newer = file("newer.mp3");
		AudioCacheMap onDisk = new AudioCacheMap();
		onDisk.setPinned(EP1, true);
		onDisk.setPath(EP1, older.getPath());
		onDisk.save(app, "audio_cache.dat", new CancelSignal());
		List<Intent> deleted = TestWeb.listen(BROADCAST + "DELETED");

		// setCurrentFile starts an asynchronous load. The two calls after it put the newer entry
		// in memory before the disk map, which points at the older file, arrives, so the merge
		// during settle sees both.
		service.setCurrentFile("audio_cache.dat");
		service.setPinned(EP1, true);
		service.cache.setPath(EP1, newer.getPath());
		ServiceHost.settle(2000);

		assertFalse(older.exists());
		assertTrue(newer.exists());
		assertEquals(newer.getPath(), service.getPath(EP1));
		assertEquals(1, deleted.size());
		// The DELETED broadcast carries the removed file's path in TO_PATH.
		assertEquals(older.getPath(), deleted.get(0).getStringExtra("com.mivorio.dev468896.app507411.extra.TO_PATH"));
	}

	@Test
	public void aCancelWhileTheSaverOrUpdaterWorksIsReportedAndKeepsTheFile() throws Exception {
		AudioCacheMap onDisk = new AudioCacheMap();
		onDisk.setPinned(EP2, true);
		onDisk.save(app, "other.dat", new CancelSignal());
		// The map is registered in memory as well as saved, so the saver has a map to write for
		// other.dat.
		AudioCacheService.registerCache("other.dat", onDisk);
		List<Intent> saverCancelled = TestWeb.listen(PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
		List<Intent> updaterCancelled = TestWeb.listen(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");

		// onHandleIntent is called directly on the test thread, so each cancel happens
		// synchronously inside these calls.
		Robolectric.buildService(StoppedSaver.class).create().get()
				.onHandleIntent(new Intent().putExtra(PREFIX + "extra.FILENAME", "other.dat"));
		Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED")
				.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat")
				.putExtra(PREFIX + "extra.KEY", EP1).putExtra(PREFIX + "extra.PATH", "/cache/ep1.mp3");
		// false stops the updater while it loads and true while it saves, giving two cancelled
		// runs.
		for (boolean onSave : new boolean[] {false, true}) {
			StoppedUpdater.stopOnSave = onSave;
			Robolectric.buildService(StoppedUpdater.class).create().get().onHandleIntent(update);
		}
		// Drains the main looper so anything the services posted has run before the broadcasts are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, saverCancelled.size());
		assertEquals(2, updaterCancelled.size());
		AudioCacheMap kept = load("other.dat");
		assertTrue(kept.isCached(EP2));
		// EP2 from the original file remains, and EP1 from the cancelled updates never reached the
		// file.
		assertFalse(kept.isTracked(EP1));
	}

	@Test
	public void aDownloadThatStartsNoDownloaderLeavesTheForeground() throws Exception {
		service.setCurrentFile("audio_cache.dat");
		service.setPinned(EP1, true);
		service.cache.setPath(EP1, file("ep1.mp3").getPath());
		// EP1 already has a path, so download returns true without starting a downloader, and the
		// service leaves the foreground.
		assertTrue(service.download(EP1, false));
		assertTrue(shadowOf(service).isForegroundStopped());

		// With read-only storage, download refuses with false and the foreground is still left.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(service.download(EP2, false));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
