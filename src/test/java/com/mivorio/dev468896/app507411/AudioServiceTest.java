/*
 * Robolectric tests that drive AudioService through the Podcast15107_Episode and Radio125979
 * screens or through start intents. They compare the service's state, index and player type with
 * what the screens show. setUp installs ServiceHost, takes the service from it, registers null for
 * audio_cache.dat and gives each episode address 60000 ms of media; the radio tests start the stub
 * server in openRadio. Time moves only when the main looper is idled by playFor or playToEnd. Each
 * action is followed by ServiceHost.settle, so the service and screens have caught up before the
 * assertions.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev468896.app507411.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback through the real screens and AudioService; the episodes' addresses are given 60 s of
 * media, the radio plays the stub server's files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EP1 = "http://feeds.example.com/media/ep1.mp3";
	private static final String EP2 = "http://feeds.example.com/media/ep2.mp3";
	private static final String EP3 = "http://feeds.example.com/media/ep3.mp3";
	private static final String PREFIX = "com.mivorio.dev468896.app507411.";

	private Application app;
	private AudioService service;
	/**
	 * Set only by openRadio; tearDown stops it when it is present.
	 */
	private StubWebServer web;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ServiceHost.install();
		service = ServiceHost.get(AudioService.class);
		AudioCacheService.registerCache("audio_cache.dat", null);
		for (String url : new String[] {EP1, EP2, EP3}) {
			TestWeb.media(url, 60000);
		}
	}

	@After
	public void tearDown() {
		if (web != null) web.stop();
	}

	/**
	 * Every item is REMOTE and titled "Title of " plus its address; the error test rebuilds that
	 * title to match the message.
	 */
	private static Playlist playlist(String id, String... urls) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		for (String url : urls) {
			playlist.items.add(new AudioItem(url, "Title of " + url, null, AudioItem.Source.REMOTE));
		}
		return playlist;
	}

	/** Lets the stand-in player run for the given time. */
	private static void playFor(int seconds) {
		// Advances the main looper's clock, then settles, so playFor(10) moves playback at least
		// 10000 ms in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		ServiceHost.settle(2000);
	}

	/** Lets the stand-in player play the current track to its end. */
	private void playToEnd() {
		// Idles for exactly the remaining time so the completion fires: with duration 60000 and
		// position 12000, it advances 48000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getCurrentPosition()));
		ServiceHost.settle(2000);
	}

	private void send(String action, int index) {
		// An explicit intent to AudioService whose action is PREFIX + "audio.action." + the name,
		// such as PLAY. STOP is sent with -1 as the index.
		Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		app.startService(intent);
		ServiceHost.settle(2000);
	}


	private Podcast15107_Episode openEpisode(int trackIndex) {
		// The screen takes its playlist from the manager, so the playlist is set before the
		// activity is built; TRACK_INDEX picks the episode.
		Podcast15107_PlaylistManager.setCurrentPlaylist(playlist("podcast", EP1, EP2));
		Podcast15107_Episode episode = Robolectric.buildActivity(Podcast15107_Episode.class,
				new Intent(app, Podcast15107_Episode.class).putExtra("TRACK_INDEX", trackIndex)).setup().get();
		ServiceHost.settle(2000);
		return episode;
	}

	/** The radio's station list is fetched from the stub server. */
	private Radio125979 openRadio() throws Exception {
		web = TestWeb.start();
		Radio125979 radio = Robolectric.buildActivity(Radio125979.class,
				new Intent(app, Radio125979.class).putExtra("fromNotification", true)).setup().get();
		ServiceHost.settle(5000);
		return radio;
	}

	private static void click(View root, int id) {
		// performClick runs the listener synchronously; settle then lets the service react and
		// broadcast back.
		root.findViewById(id).performClick();
		ServiceHost.settle(2000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void playOnEpisodeStreamsItInTheForegroundAndShowsPause() {
		// Index 1 plays the second of the two episodes.
		Podcast15107_Episode episode = openEpisode(1);

		click(episode.getWindow().getDecorView(), R.id.play);

		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(1, service.currentIndex);
		// The episode tests expect player type 2, while the radio tests expect 3.
		assertEquals(2, service.getPlayerType());
		assertTrue(service.isStreaming());
		// The service stays in the foreground while it plays.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
		assertEquals(View.GONE, visibility(episode, R.id.play));
		assertEquals(app.getString(R.string.cache_status_playing), text(episode, R.id.status_text));
		// The seek bar's maximum equals the 60000 ms registered in setUp.
		assertEquals(60000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void episodePauseRewindAndStop() {
		Podcast15107_Episode episode = openEpisode(0);
		List<Intent> positions = TestWeb.listen(PREFIX + "broadcast.POSITION_CHANGED");
		click(episode.getWindow().getDecorView(), R.id.play);
		playFor(10);

		click(episode.getWindow().getDecorView(), R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		// Pausing leaves the foreground, which playing did not.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(View.VISIBLE, visibility(episode, R.id.play));
		assertEquals(app.getString(R.string.cache_status_paused), text(episode, R.id.status_text));
		// The last POSITION_CHANGED broadcast gives the paused position; it is -1 when the extra
		// is missing, which then fails the next check.
		int paused = positions.get(positions.size() - 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
		assertTrue(paused >= 10000);
		assertEquals(paused, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

		// Rewind moves both the service and the seek bar back to 0.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		ServiceHost.settle(2000);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

		// Play again resumes the paused track instead of preparing it anew.
		List<Intent> states = TestWeb.listen(PREFIX + "broadcast.STATE_CHANGED");
		click(episode.getWindow().getDecorView(), R.id.play);
		// Exactly one STATE_CHANGED arrives, carrying the state name "Playing".
		assertEquals(1, states.size());
		assertEquals("Playing", states.get(0).getStringExtra(PREFIX + "extra.STATE"));
		assertEquals(app.getString(R.string.cache_status_playing), text(episode, R.id.status_text));

		shadowOf(episode).clickMenuItem(R.id.stop);
		ServiceHost.settle(2000);
		assertEquals(PlaybackState.Stopped, service.getState());
		// Stop reports position -1, and the screen resets its time to 0:00 and its status text to
		// empty.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(View.VISIBLE, visibility(episode, R.id.play));
		assertEquals("0:00", text(episode, R.id.time_current));
		assertEquals("", text(episode, R.id.status_text));
	}

	@Test
	public void playerErrorIsBroadcastAndShownOnTheEpisode() {
		// Media of 60000 ms with an unknown error scheduled 5000 ms in; playFor(6) runs past that
		// point.
		final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		failing.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// It is registered for EP1's data source only, so only the first episode fails.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), failing);
		Podcast15107_Episode episode = openEpisode(0);
		List<Intent> errors = TestWeb.listen(PREFIX + "broadcast.ERROR");
		click(episode.getWindow().getDecorView(), R.id.play);

		playFor(6);

		// The error stops playback and sends one ERROR broadcast whose message holds the track
		// title. The screen then shows the error status with Play available.
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(1, errors.size());
		assertEquals(app.getString(R.string.error_unable_to_play, "Title of " + EP1),
				errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals(app.getString(R.string.cache_status_error), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, visibility(episode, R.id.play));
	}

	@Test
	public void radioPlayNextAndPrevious() throws Exception {
		Radio125979 radio = openRadio();
		View root = radio.getWindow().getDecorView();

		click(root, R.id.play);
		// The playlist comes from the stations the radio fetched, so titles are compared against
		// it rather than against fixed strings.
		Playlist playlist = service.getPlaylist();
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(0, service.currentIndex);
		assertEquals(3, service.getPlayerType());
		assertEquals(View.VISIBLE, visibility(radio, R.id.pause));
		assertEquals(playlist.getItem(0).title, text(radio, R.id.track_title));
		// The foreground notification's content intent opens Radio125979 again.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio125979.class.getName(), open.getComponent().getClassName());

		// next and prev each move by one and keep playing.
		click(root, R.id.next);
		assertEquals(1, service.currentIndex);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(playlist.getItem(1).title, text(radio, R.id.track_title));

		click(root, R.id.prev);
		assertEquals(0, service.currentIndex);
		assertEquals(playlist.getItem(0).title, text(radio, R.id.track_title));

		shadowOf(radio).clickMenuItem(R.id.share);
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is the listening_to string for the current title, then a space, then the
		// station address.
		assertEquals(app.getString(R.string.listening_to, playlist.getItem(0).title) + " " + playlist.getItem(0).url,
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void radioRefreshWhileAStationPlaysKeepsItCurrent() throws Exception {
		Radio125979 radio = openRadio();
		RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
		// The list is measured and laid out at 480x800 because RecyclerView creates no view
		// holders until layout.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Clicking the second row starts station index 1.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		ServiceHost.settle(2000);
		assertEquals(1, service.currentIndex);

		// A refresh while playing must keep the index, so next then goes to 2 and keeps playing.
		shadowOf(radio).clickMenuItem(R.id.refresh);
		ServiceHost.settle(5000);
		click(radio.getWindow().getDecorView(), R.id.next);
		assertEquals(2, service.currentIndex);
		assertEquals(PlaybackState.Playing, service.getState());
	}

	@Test
	public void radioRepeatOneThenShuffleAtTrackEnd() throws Exception {
		Radio125979 radio = openRadio();
		click(radio.getWindow().getDecorView(), R.id.play);
		int size = service.getPlaylist().size();

		// With repeat one on, index 0 plays again when its track ends.
		click(radio.getWindow().getDecorView(), R.id.indicator_repeat);
		playToEnd();
		assertEquals(0, service.currentIndex);
		assertEquals(PlaybackState.Playing, service.getState());

		// Shuffle without repeat plays each track once, then stops.
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		Set<Integer> played = new HashSet<Integer>();
		// Each index is recorded before its track ends. The loop stops after size tracks or as
		// soon as playback stops, so a repeated track or an early stop leaves the set smaller than
		// size.
		for (int i = 0; i < size && service.isPlaying(); i++) {
			played.add(service.currentIndex);
			playToEnd();
		}
		assertEquals(size, played.size());
		// Without repeat, shuffle stops after the last unplayed track, and the screen shows Play
		// again.
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, visibility(radio, R.id.play));
	}

	@Test
	public void cachedTrackPlaysFromItsFile() throws Exception {
		File file = new File(app.getCacheDir(), "ep3.mp3");
		// Real audio bytes are copied from the stub server's files, so the player can open the
		// cached copy.
		Files.copy(new File(StubWebServer.ROOT, "episode1.mp3").toPath(), file.toPath());
		AudioCacheMap cache = new AudioCacheMap();
		cache.setPath(EP3, file.getPath());
		cache.setPinned(EP3, true);
		// Registered under audio_cache.dat so the service finds EP3's pinned path.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		service.setPlaylist(playlist("list", EP1, EP3));

		send("PLAY", 1);
		// Here isCached() means the service is playing the local file rather than streaming.
		assertTrue(service.isCached());

		// After the file is deleted, switching to index 0 and back makes the service choose a
		// source again, and it falls back to streaming.
		file.delete();
		send("PLAY", 0);
		send("PLAY", 1);
		assertTrue(service.isStreaming());
	}

	@Test
	public void reloadedPlaylistKeepsTheTrackThatPlays() {
		service.setPlaylist(playlist("feed", EP1, EP2));
		send("PLAY", 1);

		// Same id "feed" with EP3 inserted first, so the playing EP2 moves from index 1 to index
		// 2.
		Playlist reloaded = playlist("feed", EP3, EP1, EP2);
		AudioService.onPlaylistLoaded(reloaded);
		Playlist other = playlist("other", EP2);
		// A playlist with a different id is left without a current track (-1).
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, reloaded.getCurrentIndex());
		assertEquals(PlaybackState.Playing, reloaded.status);
		assertEquals(2, service.currentIndex);
		assertEquals(-1, other.getCurrentIndex());
	}

	@Test
	public void autoStartPlaysTheFirstFinishedDownloadOnly() {
		service.setPlaylist(playlist("feed", EP1, EP2));
		// With auto start on, a DOWNLOADED broadcast for a playlist address starts that track.
		service.setAutoStart(true);
		Intent downloaded = new Intent(PREFIX + "AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		// FROM_URI EP2 is index 1 of the playlist.
		downloaded.putExtra(PREFIX + "extra.FROM_URI", EP2);

		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		ServiceHost.settle(2000);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(1, service.currentIndex);

		// After STOP, the same broadcast leaves playback stopped, so auto start acted on the first
		// download only.
		send("STOP", -1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		ServiceHost.settle(2000);
		assertEquals(PlaybackState.Stopped, service.getState());
	}
}
