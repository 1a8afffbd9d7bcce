/*
 * Runs playback as a started and bound service on the main thread: onStartCommand turns screen
 * actions into play, pause, stop or a move through the Playlist, and startTrack builds a fresh
 * MediaPlayer for each track, chooses its source and prepares it asynchronously. onPrepared,
 * onCompletion and onError carry the flow on. Every state change goes through setState, which
 * mirrors the state into the playlist, manages the foreground notification and audio focus, and
 * broadcasts. A PLAY for a playlist the service does not hold fires that playlist's load intent
 * and waits in pendingPlaylistId until onPlaylistLoaded delivers it.
 */
package com.mivorio.dev468896.app507411;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist's tracks with a MediaPlayer: the cached file when the audio cache
 * holds one, the asset or local file, else the stream. The screens bind to it for its state and
 * send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Goes out by name in state broadcasts, so renaming a constant changes what receivers see.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev468896.app507411.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	/** The cache file that both screens make current. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";

	/** The running instance, for the playlist managers' static calls. */
	private static AudioService instance;

	/** Stamped by the screen that hands over the playlist: 2 the podcast episode, 3 the radio. */
	public int playerType;
	/** The playlist index of the track being played, -1 for none. */
	public int currentIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Null whenever the state is Stopped; the state checks guard every use.
	 */
	private MediaPlayer player;
	/**
	 * Set by startTrack when the track plays from its address rather than from a file on the
	 * device.
	 */
	private boolean streaming;
	/**
	 * Cleared by every PLAY and by the first download that starts a track.
	 */
	private boolean autoStart;
	/** Where to start once the player is prepared. */
	private int startPosition;
	/** A PLAY that waits for its playlist to be loaded. */
	private String pendingPlaylistId;
	/**
	 * The index the waiting PLAY asked for, played once adopt receives the matching playlist.
	 */
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Posts work to the main thread, where the service's other callbacks and the player listeners
	 * run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Starts a track whose download finished, when the last screen action asked for that. */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download never interrupts a track that is preparing, playing or paused.
			if (!autoStart || playlist == null || isActive()) return;
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			int index = playlist.indexOfUri(url);
			// A download for an address outside the playlist is ignored.
			if (index != -1) {
				// Cleared first, so only one finished download starts a track.
				autoStart = false;
				AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
				// Starts from the saved progress; a negative value becomes 0.
				startTrack(index, cache != null ? Math.max(0, cache.getProgress(url)) : 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets the static playlist callbacks reach this instance.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
		// The filter also carries the default category, so broadcasts sent with that category
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(downloadReceiver, filter);
		// Channels exist only from Android O; below it the channel id passed to the builder is
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as no action, and the service only returns.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The player type changes only when the extra is present; otherwise the previous one
			// stays.
			if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			autoStart = false;
			// E.g. a PLAY for playlist "b" while "a" is held, or while none is held, loads "b"
			// first; a PLAY for the held playlist, or one without a load intent, plays at once.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here (the service was restarted): load it, then play.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the PLAY, and nothing waits for a playlist.
					pendingPlaylistId = null;
				}
			} else {
				// A seek of -1 means none: a track that is asked for again goes on from where it
				// is.
				play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// next gives -1 at the end of the playlist, and startTrack then stops.
			if (playlist != null) startTrack(playlist.next(Playlist.AdvanceReason.MANUAL), 0);
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) startTrack(playlist.previous(), 0);
		}
		// The system does not restart the service after killing it, which is why a later PLAY may
		// find no playlist.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The player is released before its listeners could call into a service that is going
		// away.
		releasePlayer();
		stopForeground(true);
		broadcastManager.unregisterReceiver(downloadReceiver);
		// Cleared only when it still points here, so a newer instance stays reachable.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist is only handed over; the next PLAY decides what plays. */
	public void setPlaylist(Playlist playlist) {
		// The previous playlist is marked Stopped so it no longer shows as playing; the new one
		// takes the current state.
		if (this.playlist != null && this.playlist != playlist) this.playlist.status = PlaybackState.Stopped;
		this.playlist = playlist;
		if (playlist != null) playlist.status = state;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** When set, the next finished download of a track in the playlist starts playing. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	/** The track being played or last played; an empty item when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** The player holds a prepared track: playing or paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		return isActive() && streaming;
	}

	/** The current track plays from a file on the device. */
	public boolean isCached() {
		return isActive() && !streaming;
	}

	/** In milliseconds; -1 when no track is prepared. */
	public int getCurrentPosition() {
		// The player is null when nothing is prepared, so the state check comes first.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds; -1 when no track is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** While preparing, the position is kept for the start. */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// Screens hear of a seek at once, without polling.
			broadcastPosition(position);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared seeks to this position before starting.
			startPosition = position;
		}
	}

	/** A reloaded playlist takes over the running service's track, so it goes on with the same one. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Read once into a local, because onDestroy can clear the field before the posted task
		// runs.
		final AudioService service = instance;
		if (service == null || loaded == null) return;
		// Posted, so the playlist state changes on the main thread together with the player
		// callbacks.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.adopt(loaded);
			}
		});
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void adopt(Playlist loaded) {
		// The playlist a waiting PLAY asked for: it becomes current and the waiting index plays.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(loaded);
			play(pendingIndex, -1);
		} else if (isActive() && loaded.isSameAs(playlist)) {
			int index = loaded.indexOf(currentItem);
			// Falls back to the address when the reloaded copy has no item matching by indexOf.
			if (index == -1) index = loaded.indexOfUri(currentItem.url);
			if (index != -1) {
				// The reloaded playlist points at the playing track, so next and previous go on
				// from there.
				loaded.setCurrentIndex(index);
				currentIndex = index;
			}
			loaded.status = state;
		}
	}

	/**
	 * The track at index (-1: the playlist's current one, else the first). A paused or playing
	 * track that is asked for again goes on from where it is, or from seekTo when given.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null || playlist.size() == 0) return;
		// An invalid index falls back to the playlist's current one, or to 0 when that is -1.
		if (!playlist.isValidIndex(index)) index = Math.max(0, playlist.getCurrentIndex());
		AudioItem item = playlist.getItem(index);
		// The same track still preparing only takes the new start position.
		if (state == PlaybackState.Preparing && index == currentIndex && item.isSameItem(currentItem)) {
			if (seekTo >= 0) startPosition = seekTo;
		} else if (isPrepared() && index == currentIndex && item.isSameItem(currentItem)) {
			if (seekTo >= 0) seekTo(seekTo);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			// A seek of -1 becomes 0, so a new track starts from its beginning.
			startTrack(index, Math.max(0, seekTo));
		}
	}

	/** Prepares the track at index; an index of -1 (the end of the playlist) stops. */
	private void startTrack(int index, int position) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// An index with no item, such as -1 at the end of the playlist, stops playback.
		if (item == null) {
			stop();
			return;
		}
		// The old player goes first, so its listeners cannot fire for the new track.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;
		startPosition = position;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running while playing with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The track and title broadcasts go out before the source is set, so screens update even
		// when the track then fails.
		Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		send(trackChanged);
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			// The cached file wins even for a remote track, and it is not counted as streaming.
			String cachedPath = getCachedPath(item.url);
			streaming = false;
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				String folder = playlist.audioFolder;
				// E.g. audioFolder "audio" and url "ep1.mp3" open "audio/ep1.mp3"; with no folder
				// the url is the asset name.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own duplicate of the descriptor, so it can be closed once
				// setDataSource returns.
				fd.close();
			} else if (item.isLocal()) {
				player.setDataSource(item.url);
			} else {
				streaming = true;
				player.setDataSource(this, Uri.parse(item.url));
			}
			// Preparing is set before prepareAsync, so seeks and PLAYs that arrive before
			// onPrepared see it.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to set the source or prepare goes through the same error path as a
			// playback error.
			fail();
		}
	}

	/** The cache's file for url, when it is there. */
	private static String getCachedPath(String url) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		// Only a pinned entry counts, and a cache not loaded yet sends playback to the stream.
		if (cache == null || !cache.isCached(url)) return null;
		String path = cache.getPath(url);
		// A file deleted from disk also falls back to streaming instead of failing.
		return path != null && path.length() > 0 && new File(path).exists() ? path : null;
	}

	private void pause() {
		// A pause while preparing or paused does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			int position = player.getCurrentPosition();
			// The playlist keeps the paused position so it can be shown or saved.
			if (playlist != null) playlist.trackPosition = position;
			setState(PlaybackState.Paused);
			broadcastPosition(position);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the started service; bound screens keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Seeks before start, so playback does not begin at zero and then jump.
		if (startPosition > 0) mp.seekTo(startPosition);
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Goes on as the playlist's shuffle and repeat modes say, or stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Without a playlist -1 is passed, which stops.
		startTrack(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1, 0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** Another app took the audio: playback pauses. */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// The focus-loss constants are negative; regaining focus is positive and does not resume
		// playback.
		if (focusChange < 0) pause();
	}

	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST_ERROR);
		// The message names the failing track's title.
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getNowPlayingText()));
		send(error);
	}

	/**
	 * Broadcasts the new state and keeps the service in the foreground only while playing. The
	 * audio focus taken in onPrepared is given back on stopping.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.status = newState;
		if (newState == PlaybackState.Playing) {
			// Foreground status with its notification lasts only while playing; Paused or
			// Preparing removes both.
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			stopForeground(true);
		}
		if (newState == PlaybackState.Stopped) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		}
		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		changed.putExtra(PREFIX + "extra.STATE", newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// The whole item goes along as a Parcelable, so receivers need no binding to show it.
		changed.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
		send(changed);
	}

	/** Opens the screen that built the playlist, on the track playing. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		// The tap target exists only when the playlist names the screen class that built it.
		if (playlist != null && playlist.className != null) {
			builder.setContentText(playlist.name);
			Intent open = new Intent().setClassName(this, playlist.className)
					.putExtra("fromNotification", true)
					.putExtra("TRACK_INDEX", currentIndex)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
			// replaced each time.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastPosition(int position) {
		Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
		// The address tells receivers which track the position belongs to.
		changed.putExtra(PREFIX + "extra.FILE", getCurrentItem().url);
		changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		send(changed);
	}

	/** The screens' filters carry the default category. */
	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
