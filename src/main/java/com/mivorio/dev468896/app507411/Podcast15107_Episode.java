/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart loads the playlist, shows the chosen track, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop undoes
 * each of these steps and asks the cache to save. The service connections reconcile this screen's
 * playlist with the one the audio service holds. The receivers turn state, position, download and
 * cache broadcasts into updates of the seek bar, play/pause buttons, status text and menu items,
 * and each one is filtered to the shown track's URL. User actions from the buttons, context menu
 * and options menu reach a bound service through direct calls, or through start intents when it is
 * not bound; trackIndex names the shown track, which need not be the one the service is playing.
 */
package com.mivorio.dev468896.app507411;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev468896.app507411.AudioService.PlaybackState;
import com.mivorio.dev468896.app507411.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. Most of the hooks it overrides feed the base activity's
 * toolbar, menu, navigation and analytics behaviour, while the rest of the class keeps the episode
 * views in step with the two services.
 */
public class Podcast15107_Episode extends MivorioActivity { 
	/**
	 * Toggled on every blink tick and decides whether the next tick shows or hides the current
	 * time text.
	 */
	private boolean blinkOn;
	/**
	 * True only after audioConnection has received a non-null service. Cleared in onStop and when
	 * the connection drops.
	 */
	private boolean audioServiceBound;
	private boolean cacheServiceBound;
	/**
	 * Set just before the cache service is started and bound in onStart, so that a second onStart
	 * does not bind again while the first connection is still pending. Cleared in onStop.
	 */
	private boolean cacheServiceStarting;
	/**
	 * Set before bindService so that onStart and startAudioService do not issue a second bind
	 * while one is pending. Cleared only in onStop.
	 */
	private boolean audioServiceBinding;
	/**
	 * May be swapped for the audio service's own instance when the connection finds the two lists
	 * isSameAs. After that, getCurrentIndex and getCurrentItem read the service's live state.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Apart from the saved-state restore in onCreate, only showTrack
	 * assigns it, and only after playlist.getItem returned an item for that index. It is saved
	 * under "Track".
	 */
	private int trackIndex = -1;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton; 
	private ImageButton pauseButton;
	/**
	 * The four menu fields stay null until onCreateOptionsMenu runs, so every method that touches
	 * them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	
	/**
	 * Position of the parent podcast class inside the activity_000_classes array, worked out once
	 * in onCreate and passed to ShareTextProvider.describe. It stays -1 when no entry matches.
	 */
	int parentClassIndex = -1;
	/**
	 * Static, so one helper is shared by every instance of this screen.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper(); 
	/**
	 * Static switch that gates the download entries of the context menu and the
	 * download/cancel/delete group of the options menu.
	 */
	private static boolean allowDownloads = true;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;  
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private boolean showShareAction = true;
	
	/**
	 * Source used by the play button and by context item 15. It starts as STREAM and is replaced
	 * in each onStart from PodcastPreferences.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * Created with the activity and used to post the delayed status restore after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * ARGB colour applied to the player icons and texts until applyToolbarTint finds a theme or
	 * swatch colour.
	 */
	private int tintColor = 0xDFFFFFFF;

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Attached to the play button, and to the whole buttons area whenever updatePlayPauseButtons
	 * is told the track is not playing.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playWithSource(playbackSource);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Attached to the pause button, and to the buttons area while the track plays. The pause only
	 * happens when the shown track is the service's current one.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) { 
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceReference. When that yields null,
			// nothing is marked bound and the screen goes on treating the service as absent.
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Runs before the playlist is reconciled, so it compares against this screen's own
			// list. Once the lists are reconciled, later broadcasts and progressUpdater take over
			// the seek bar.
			syncSeekBar();
			// If the service holds no list, it gets this one. If it holds the same list, this
			// screen adopts the service's instance. If it holds a different list, that list is
			// replaced only while it is not Preparing, Playing or Paused, so an episode from
			// another list that is still playing or paused keeps running.
			if (playlist != null) {
				//Get the Playlist loaded in the audio service, if any.
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Value 2 marks the service as driven by this episode player. The same number
					// travels as PLAYER_TYPE in play and start intents and is checked on
					// STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
					} else if (audioServicePlaylist.status != PlaybackState.Preparing 
							&& audioServicePlaylist.status != PlaybackState.Playing 
							&& audioServicePlaylist.status != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the go-to-current-track item reflects the list the
				// service now holds.
				supportInvalidateOptionsMenu();
				// When the service is paused on exactly the item this screen shows, the blink is
				// stopped, which matches what a Paused broadcast would do.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) { 
						stopProgressBlink();
					}
				}
			} else {
				//Check the Playlist loaded in the audio service and reload locally if any.
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				// With no local list, the service's list is adopted only if it is non-empty and
				// was loaded by this player type. Its className must equal this class name, or
				// this class name must contain its parentClassName; for example, a parentClassName
				// that is a prefix of this class's name matches through contains.
				if (audioServicePlaylist != null 
						&& audioServicePlaylist.size() > 0 
						&& audioService.getPlayerType() == 2) {
					String currentClassName = Podcast15107_Episode.this.getClass().getName();
					if ((currentClassName.equals(audioServicePlaylist.className)
							|| currentClassName.contains(audioServicePlaylist.parentClassName))) {
						playlist = audioServicePlaylist;
						showTrack(playlist.getCurrentIndex()); 
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every audioService null check fall back to its
			// no-service branch until the next bind.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			AudioBinder binder = (AudioBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound before the null check, so a null reference still counts as bound and
			// onStart will not start or bind the cache service again.
			cacheServiceBound = true;

			if (audioCacheService == null) { 
				return; 
			}

			// Selects the shared cache file and preloads this podcast's own file. A LOADED
			// broadcast naming either file later refreshes the menu items.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast15107_cache.dat");

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// Saved progress is restored only when the shown track is not the one the
					// service is playing, because syncSeekBar and progressUpdater own the seek bar
					// for the playing track.
					refreshCacheStatus(item.url);
					boolean isNowPlayingTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& audioService.currentIndex == trackIndex);
					if (!isNowPlayingTrack) {
						restoreCachedProgress(item.url);
					}
				}
				updateCacheMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Blinks the current time text while playback is not running.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeText is looked up lazily and nulled by nothing here, but the tick still
			// skips when it has not been found yet. With blinkOn true the text is shown, then the
			// flag flips so the next tick hides it.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service is playing, and stops
	 * once it is paused or stopped. syncSeekBar starts a new chain. Positions share the scale of
	 * the seek bar maximum, which showTrack sets as duration times 1000.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {

				// The bar and time text move only when the service plays this very list at the
				// shown index. Otherwise the tick still reschedules but leaves the views alone.
				boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean isNowPlayingTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
				if (isNowPlayingTrack) {
					int position = audioService.getCurrentPosition();
					// A zero or negative position shows as "0:00" rather than going through
					// formatTime.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				//Continue to schedule updates while the track is Playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Lazy lookup. onStop nulls seekBar, so after a restart it is found again in the newly
	 * attached views.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's status for the URL unless it is NONE or the cache is unbound; in those
	 * cases the fallback is returned. Example: DOWNLOADED stays DOWNLOADED, while NONE with
	 * fallback PLAYING yields PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String url, CacheStatus fallbackWhenNone) {
		CacheStatus trackStatus = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheStatus.NONE;
		return (trackStatus != CacheStatus.NONE) ? trackStatus : fallbackWhenNone;
	}

	private void applyToolbarTint(int textSwatchColor) { 
		// -1 means no swatch colour was supplied. The tint then comes from the theme's
		// toolbar_theme attribute. When that attribute is 0, the previous tintColor is kept.
		if (textSwatchColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.tintColor = ThemeAttributes.selectTintColor(ThemeAttributes.getThemeColors(this, toolbarTheme));
			} 
		} else {
			this.tintColor = textSwatchColor;
		} 
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN recolours the icon's opaque pixels with the tint while keeping its shape.
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(tintColor);
		}
		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(tintColor);
		}
		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}

	/**
	 * Starting the service as well as binding lets it keep playing after this screen unbinds in
	 * onStop.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);
		// A fresh connection runs syncSeekBar from onServiceConnected, so the call is made here
		// only when the service is already bound.
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * onCreateContextMenu can reach the same item id from several branches, and this check keeps
	 * each id in the menu once.
	 */
	private static void addMenuItemOnce(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}

	/**
	 * Receives playback broadcasts from AudioService. The receiver is registered in onStart and
	 * unregistered in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507411.broadcast.STATE_CHANGED".equals(action)) {
				String itemState = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev468896.app507411.extra.CURRENT_ITEM");
				boolean isNowPlayingTrack = false;
				// Only broadcasts from player type 2 can concern this screen's track. The
				// broadcast item must match the playlist's current item, and that index must be
				// the one shown. Anything else resets the views as not playing.
				if (playerType == 2) {
					isNowPlayingTrack = (playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
							&& item.isSameItem(playlist.getCurrentItem()));
				}
				if (isNowPlayingTrack) { 
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf throws for any other string or for null.
					PlaybackState state = PlaybackState.valueOf(itemState);
					// The track's cache entry follows the player, as the radio's does: PAUSED only
					// while paused, then DOWNLOADED for a cached file, else PLAYING or STOPPED (or
					// ERROR, below). A queued or running download keeps its mark.
					String url = getCurrentTrackUrl();
					// Preparing leaves the stored status untouched, as does a URL whose download
					// is queued or running.
					if (audioCacheService != null && state != PlaybackState.Preparing && !isQueuedOrDownloading(url)) {
						audioCacheService.setStatus(url, state == PlaybackState.Paused ? CacheStatus.PAUSED
								: audioCacheService.isCached(url) ? CacheStatus.DOWNLOADED
								: state == PlaybackState.Playing ? CacheStatus.PLAYING : CacheStatus.STOPPED);
					}
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						syncSeekBar(); 
						startProgressBlink();
						showCacheStatus(
								resolveCacheStatus(getCurrentTrackUrl(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) { 
						stopProgressBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						// A stop returns the bar and time to zero, unlike a pause, which keeps the
						// last position.
						resetSeekBar();
						startProgressBlink();
						showCacheStatus(
								resolveCacheStatus(getCurrentTrackUrl(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						// The buffering message appears only for a cacheable item that is not yet
						// cached; cached or stream-only items keep whatever status is shown.
						startProgressBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isCacheable() 
									&& (audioCacheService == null || !audioCacheService.isCached(trackItem.url))) {
								setStatusMessage(getString(R.string.buffering)); 
							}
						}
					}
					if (PlaybackState.valueOf(itemState) == PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// Another track or list is playing, so this screen shows its track as idle
					// with the play button.
					resetSeekBar(); 
					updatePlayPauseButtons(false);
					startProgressBlink();
				}
			} else if ("com.mivorio.dev468896.app507411.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FILE");
				// The FILE extra is compared with the shown track's URL. A matching position also
				// goes to the cache, so restoreCachedProgress can return to it later.
				if (isCurrentTrack(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev468896.app507411.extra.SEEK_POSITION", 0);
					SeekBar seekbar = getSeekBar();
					if (seekbar != null) {
						seekbar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.mivorio.dev468896.app507411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			} else if ("com.mivorio.dev468896.app507411.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", -1);
				// Follows the service to its new track when it plays this screen's playlist, unless
				// this screen already shows that index.
				if (index != trackIndex && isPlaylistActive()) { 
					showTrack(index); 
				}
			} else if ("com.mivorio.dev468896.app507411.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound, and it marks the shown
				// track's URL as ERROR in the cache.
				if (audioService != null) {
					if (audioCacheService != null) {
						audioCacheService.setStatus(getCurrentTrackUrl(), CacheStatus.ERROR);
					}
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts. Every branch first drops intents whose FROM_URI is
	 * missing, empty or different from the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507411.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentTrackUrl())) { 
					return;
				} 
				long progressBytes = intent.getLongExtra("com.mivorio.dev468896.app507411.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507411.extra.TOTAL_BYTES", 0);
				// With a known total, the status reads "x of y" and the progress bar is used.
				// Without one, only the byte count so far is shown.
				if (totalBytes > 0) {
					String statusMessage = context.getString(R.string.downloading_x_of_y_bytesize);
					statusMessage = TimeFormatter.formatProgressText(context, progressBytes, totalBytes, statusMessage); 
					setStatusMessage(statusMessage);

					// Both counts pass through scaleBytes before reaching the int-based
					// ProgressBar. The bar hides itself when progress reaches max; for example 5
					// of 5 gives GONE.
					int progress = TimeFormatter.scaleBytes(progressBytes);
					int max = TimeFormatter.scaleBytes(totalBytes);

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress); 
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				} else {
					String statusFormat = context.getString(R.string.downloading_x_bytesize);
					String statusMessage = TimeFormatter.formatBytesText(context, progressBytes, statusFormat); 
					setStatusMessage(statusMessage);
				} 
				updateCacheMenuItems();
			} else if ("com.mivorio.dev468896.app507411.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentTrackUrl())) { 
					return;
				}   
				showCacheStatus(CacheStatus.CANCELLED); 
				hideDownloadProgress();
				updateCacheMenuItems();
			} else if ("com.mivorio.dev468896.app507411.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentTrackUrl())) { 
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is shown inside error_message. Otherwise the generic
				// ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					showCacheStatus(CacheStatus.ERROR);
				}
				hideDownloadProgress();
				updateCacheMenuItems();
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts and refreshes the status text and the cache menu items
	 * for the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FILENAME");
				// Only the two cache files selected in the cache connection and in onStart trigger
				// a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15107_cache.dat"))) {
					updateCacheMenuItems();
				} 
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0
						&& fileName.equals(getCurrentTrackUrl())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev468896.app507411.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentTrackUrl())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 stands for an unbound audio service, in which case only the status is
						// stored. With a bound service, its current position is saved together
						// with DOWNLOADED.
						int position = (audioService != null) ? audioService.getCurrentPosition() : -1;
						if (position != -1) {
							audioCacheService.setProgress(fileName, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName == null || fileName.length() <= 0
						|| !fileName.equals(getCurrentTrackUrl())) { 
					return;
				}
				// The deleted message stays for 4500 ms. The delayed task then shows the player's
				// state if it is playing or paused, and the cache status otherwise.
				setStatusMessage(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showCacheStatus(CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									showCacheStatus(CacheStatus.PAUSED);
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
								}
							} else if (audioCacheService != null) {
								showCacheStatus(audioCacheService.getStatus(getCurrentTrackUrl()));
							}
							updateCacheMenuItems();
						}
					}, 4500);
				}
				// The toast appears at once, independent of the delayed status restore.
				Toast.makeText(Podcast15107_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0
						&& fileName.equals(getCurrentTrackUrl())) { 
					showCacheStatus(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0
						&& fileName.equals(getCurrentTrackUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507411.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentTrackUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.STATUS");
					if (statusString != null) {
						// Like STATE, the STATUS extra must name a CacheStatus constant or valueOf
						// throws.
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentTrack
	 * and the receivers' length checks therefore never match it against a broadcast.
	 */
	private String getCurrentTrackUrl() {
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.url;
			}
		}
		return filename;
	}
	
	/**
	 * False when the cache is unbound, or when the URL is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(url);
		return (cacheStatus != CacheStatus.QUEUED
				&& cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.DOWNLOADED
				&& cacheStatus != CacheStatus.PLAYING);
	}
	
	/**
	 * Changes an item's visibility only when it differs from the current state, and invalidates
	 * the menu once if anything changed. Cancel shows here only for DOWNLOADING;
	 * onPrepareOptionsMenu also shows it for QUEUED when it recomputes everything.
	 */
	private void updateCacheMenuItems() {
		boolean wasChanged = false;
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentTrackUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// "Cacheable" here means the item can be cached and is not cached yet, which is why
			// delete uses its own test below.
			boolean isCacheable = item != null && item.isCacheable() && !audioCacheService.isCached(fileName);
			if (downloadItem != null) { 
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (isCacheable) && canDownload(fileName);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					wasChanged = true;
				}
			} 
			if (cancelDownloadItem != null) { 
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (isCacheable) && (audioCacheService != null)
						&& (audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					wasChanged = true;
				}
			} 
			if (deleteItem != null) { 
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = item != null && item.isCacheable() && audioCacheService.isCached(getCurrentTrackUrl());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					wasChanged = true;
				}
			} 
		} else { 
			if (downloadItem != null && downloadItem.isVisible()) { 
				downloadItem.setVisible(false);
				wasChanged = true;
			} 
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { 
				cancelDownloadItem.setVisible(false);
				wasChanged = true;
			} 
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				wasChanged = true;
			}
		}
		if (wasChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the index is saved; the playlist is fetched again from Podcast15107_PlaylistManager
		// in onStart.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing extra is read here; onCreate reads "Track" from the same bundle.
		super.onRestoreInstanceState(savedInstanceState); 
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15107_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names that count as parents of this screen, from the same array onCreate searches
		// for parentClassIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() { 
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15107_activity_title); 
		
		// Inflates the episode controls into the stub. An inflated id of View.NO_ID leaves
		// the layout's own root id in place.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for context menus lets a long press open the play, download
			// and cache menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Find the position of the parent podcast activity among the parent class names.
		if (parentClassIndex == -1) {
			// A single array is searched. The labelled break leaves both loops at the first match,
			// so if the parent name is the third entry, index becomes 2. Without a match it stays
			// -1.
			int[] arrays = new int[] { R.array.activity_000_classes };
			int index = -1;
			arraysLoop : for (int i = 0; i <= 0; i++) {
				String[] classNames = getResources().getStringArray(arrays[i]); 
                String packageName = getPackageName();
                String fullClassName = packageName + ".";
                int nameIndex = 0;
				for (String className : classNames) {
					// Each entry is prefixed with the package name and a dot before being compared
					// with the fixed parent class name.
					if ("com.mivorio.dev468896.app507411.Podcast15107".equals(fullClassName + className)) {
						index = nameIndex;
						break arraysLoop;
					}
                    nameIndex ++;
				}
			}
			parentClassIndex = index;
		}
		
		if (savedInstanceState != null) {
			// Restores the saved index; onStart then shows that track once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent activityIntent = getIntent();
			if (activityIntent != null) {
				int index = activityIntent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast15107_PlaylistManager.getCurrentPlaylist();
				
				showTrack(index);
			}
		}

		AdLoader.load(this,
				findViewById(R.id.contentAdLayout));

		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 applies the theme tint before any toolbar swatch arrives; onToolbarSwatchReady may
		// replace it later.
		applyToolbarTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this,
				findViewById(R.id.contentAdLayout));
	}

	private void showCacheStatus(CacheStatus audioCacheStatus) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line. Every other status shows its label.
			if (audioCacheStatus != CacheStatus.STOPPED
					&& audioCacheStatus != CacheStatus.READY) {
				statusText.setText(audioCacheStatus.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent audioIntent; 
		int itemId = item.getItemId();
		// Ids 11 to 19 match the entries added in onCreateContextMenu. Cases 11, 14 and 15 break
		// out to the trailing analytics title call; the others return directly.
		switch (itemId) {
		case 11:
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				return true;
			}
			// A fresh request code keeps this PendingIntent from replacing one created earlier for
			// another track, since request codes take part in PendingIntent matching.
			int requestCode = RequestCodes.next();
			PendingIntent whenReady = Podcast15107.createPlayIntent(this, playlist,
					trackIndex, audioItem.title, requestCode);
			// A bound cache service is called directly. Otherwise the same request, with AUTOPLAY
			// and the PendingIntent, goes out as a start intent.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentTrackUrl(), false, true, whenReady);
			} else {
				audioIntent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", getCurrentTrackUrl());
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY", true);
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY_INTENT", whenReady);
				startService(audioIntent);
			}
			break;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentTrackUrl(), false);
			} else { 
				audioIntent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", getCurrentTrackUrl());
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY", false);
				startService(audioIntent);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentTrackUrl()); 
			}
			return true;
		case 14:
			// Forces streaming regardless of the preferred source.
			playWithSource(PlaybackSource.STREAM);
			break;
		case 15:
			playWithSource(playbackSource);
			break;
		case 16:
			if (isCurrentTrackActive()) { 
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				audioIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// isPlaylistActive guarantees audioService is non-null here. The saved progress
				// reset targets the playlist's current item, while the bar is reset only when that
				// item is the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.url, 0);
					}
				}
				SeekBar seekbar = getSeekBar();
				if (seekbar != null && isCurrentTrackActive()) {
					seekbar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				// Deletion is reported back by a DELETED broadcast, which the cache receiver
				// handles.
				audioCacheService.deleteCachedFile(getCurrentTrackUrl());
			} else { 
				audioIntent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", getCurrentTrackUrl());
				startService(audioIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics(); 
		return true;
	}

	/**
	 * Tries the cases in a fixed order: local or playable items play at once; stream-only or
	 * non-cacheable items do nothing; with no cache service a toast appears; cached items play;
	 * STREAM plays from the network; otherwise a download starts if allowed. Moving a branch
	 * changes which case wins.
	 */
	private void playWithSource(PlaybackSource playbackSource) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this list before the PLAY intent, so TRACK_INDEX refers to this
		// screen's list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true); 
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		Intent audioIntent;
		if (audioItem.isLocal() || audioItem.isPlayable()) {
			audioIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", trackIndex); 
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 2);
			// The seek bar position becomes the start point and is also saved as progress, so a
			// restart resumes from the same place.
			int seekPos = getSeekPosition(); 
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.SEEK_TO", seekPos);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.url, seekPos);
			}
			showCacheStatus(CacheStatus.PLAYING);
			startAudioService(audioIntent);
		} else if (audioItem.isStreamOnly() || !audioItem.isCacheable()) {
			return;
		} else if (audioCacheService == null) {
			Toast.makeText(this,
					R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		} else if (audioCacheService.isCached(audioItem.url)) {
			audioIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.SEEK_TO", seekPos);
			audioCacheService.setProgress(audioItem.url, seekPos);
			// The status reads STREAMING when the service is already streaming this track, and
			// PLAYING otherwise.
			boolean isStreaming = (audioService != null 
					&& isCurrentTrack(audioService.getCurrentItem().url) 
					&& audioService.isStreaming());
			showCacheStatus(isStreaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(audioIntent);
		} else if (playbackSource == PlaybackSource.STREAM) { 
			audioIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", trackIndex);
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			audioIntent.putExtra("com.mivorio.dev468896.app507411.extra.SEEK_TO", seekPos);
			audioCacheService.setProgress(audioItem.url, seekPos);
			// The mirror case: if the service already plays this track from cache, the status
			// reads PLAYING instead of STREAMING.
			boolean playsFromCache = (audioService != null 
					&& isCurrentTrack(audioService.getCurrentItem().url)
					&& audioService.isCached());
			showCacheStatus(playsFromCache ? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioService(audioIntent);
		} else if (!canDownload(audioItem.url)) {
			return;
		} else if (audioItem.url != null && audioItem.url.length() > 0) { 
			// When downloads are not allowed, the user is told that external storage is
			// unavailable.
			if (NetworkPrefs.isDownloadAllowed()) { 
				audioCacheService.setProgress(audioItem.url, getSeekPosition());
				// The saved progress is written first, so playback can start from it once the
				// download finishes. A false return from download means it could not start.
				if (!audioCacheService.download(audioItem.url, true)) {
					Toast.makeText(this,
                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns 0 when the seek bar view is absent.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		SeekBar seekbar = getSeekBar();
		if (seekbar != null) {
			seekPos = seekbar.getProgress();
		}
		return seekPos;
	}

	/**
	 * Null or empty names never match, even when no track is shown.
	 */
	private boolean isCurrentTrack(String filename) {
		String currentFile = getCurrentTrackUrl();
		return (filename != null && filename.length() > 0
				&& filename.equals(currentFile));
	}

	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = audioCacheService.getStatus(filename);
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * True when the service plays this list at the shown index. isPlaylistActive below drops the
	 * index check.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex);
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void pausePlayback() { 
		// Same test as isCurrentTrackActive. The cache is marked PAUSED before the PAUSE intent
		// goes out, so the status is already PAUSED when the broadcast returns.
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentTrackUrl(), CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		} 
	}

	/**
	 * The menu beyond its header needs both the cache service and the playlist. A cached or
	 * non-cacheable track gets play, pause and stop. A cacheable, uncached track gets download,
	 * cancel, stream, pause and stop. Rewind and delete are added after either branch.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem == null || !trackItem.isCacheable() || audioCacheService.isCached(getCurrentTrackUrl())) {
				// With no audio service, isCurrentTrackActive is false, so the condition
				// short-circuits and only play is added.
				if (audioService == null) {
					if (!isCurrentTrackActive() 
							|| !audioService.isPlaying()) { 
						addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() 
							|| !audioService.isPlaying()) { 
						addMenuItemOnce(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() 
							&& audioService.isPlaying()) { 
						addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() 
							&& (audioService.isPlaying() 
									|| audioService.isPaused())) { 
						addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else { 
				// Download entries need the static allowDownloads switch and a status canDownload
				// accepts.
				if (allowDownloads && canDownload(getCurrentTrackUrl())) { 
					addMenuItemOnce(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemOnce(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentTrackUrl())) { 
					addMenuItemOnce(menu, 13, R.string.audio_context_menu_cancel_download);
				} 
				// Streaming is offered only when the URL is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = (audioCacheService != null) && (audioCacheService.getStatus(getCurrentTrackUrl()) != CacheStatus.STREAMING)
						&& (audioCacheService.getStatus(getCurrentTrackUrl()) != CacheStatus.DOWNLOADING)
						&& (audioCacheService.getStatus(getCurrentTrackUrl()) != CacheStatus.DOWNLOADED)
						&& (audioCacheService.getStatus(getCurrentTrackUrl()) != CacheStatus.PLAYING)
						&& (audioCacheService.getStatus(getCurrentTrackUrl()) != CacheStatus.PAUSED);

				if (canStream) { 
					addMenuItemOnce(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive()
						&& audioService.isPlaying()) { 
					addMenuItemOnce(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() 
						&& (audioService.isPlaying() 
								|| audioService.isPaused())) { 
					addMenuItemOnce(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemOnce(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentTrackUrl())) {
				addMenuItemOnce(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	private void stopProgressBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startProgressBlink() {
		// The blink starts only once the time view has been found. The text is made visible so
		// each blink cycle starts from a shown state.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setStatusMessage(String messageText) { 
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(messageText);
		}
	}

	/**
	 * Only a positive saved position moves the bar; zero leaves it where it is.
	 */
	private void restoreCachedProgress(String address) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(address);
			if (seekPos > 0) {
				SeekBar seekbar = getSeekBar();
				if (seekbar != null) { 
					seekbar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
			}
		}
	}

	private void refreshCacheStatus(String address) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(address));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * The whole buttons area switches its click listener along with the icons, so tapping anywhere
	 * in it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean audioServiceStatePlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(audioServiceStatePlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(audioServiceStatePlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(audioServiceStatePlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An index with no item is ignored, and trackIndex keeps its old value.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem currentItem = playlist.getItem(index);
		if (currentItem == null) {
			return;
		}
		trackIndex = index;

		String title = currentItem.title;
		String description = currentItem.description;
		String artist = "";
		String date = "";

		if (currentItem.pubDate == null || currentItem.pubDate.length() <= 0) {

		} else {
			// A parseable date shows relative to now with minute resolution and abbreviated
			// months. An unparseable one is shown as the raw text.
			Date episodeDate = DateFormats.parse(currentItem.pubDate);
			Date now = new Date(); 
			if (episodeDate != null) {
				date = DateUtils.getRelativeTimeSpanString(
						episodeDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH
								| DateUtils.FORMAT_ABBREV_RELATIVE).toString(); 
			} else {
				date = currentItem.pubDate;
			}
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		if (description == null) {
			description = getString(R.string.no_description);
		}

		TextView trackText = findViewById(R.id.track_text);
		String trackInfo = "";
		// Shows a one-based position; index 0 in a list of 10 gives 1 and 10.
		if (trackIndex != -1 && playlist != null) {
			trackInfo = getString(R.string.x_of_y, 
					trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackInfo);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descrView = findViewById(R.id.description_text);
		if (descrView != null) {
			descrView.setText(description);
		}

		TextView artistHeadingView = findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) { 
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		refreshCacheStatus(currentItem.url);
		CacheStatus cacheStatus = (audioCacheService != null) ? 
				audioCacheService.getStatus(currentItem.url) : CacheStatus.NONE;
		// The download bar stays only while this URL is downloading.
		if (cacheStatus != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		if (currentItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(currentItem.duration));
			SeekBar seekbar = getSeekBar();
			if (seekbar != null) { 
				// Duration is scaled by 1000 for the bar maximum; 90 gives 90000, the scale
				// formatTime receives elsewhere.
				seekbar.setMax(currentItem.duration * 1000);
			}
		}
		// After the new maximum, so the saved position isn't clipped to the old one.
		restoreCachedProgress(currentItem.url);
		updateGotoCurrentItem(); 
		updateCacheMenuItems();
		// Mirrors the STATE_CHANGED branches so that a newly shown track immediately reflects the
		// service's current state.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState audioState = audioService.getState();
			if (audioState == PlaybackState.Playing) { 
				syncSeekBar();
				startProgressBlink();
				showCacheStatus(
						resolveCacheStatus(getCurrentTrackUrl(), CacheStatus.PLAYING));
			} else if (audioState == PlaybackState.Paused) { 
				stopProgressBlink();
				showCacheStatus(CacheStatus.PAUSED);
			} else if (audioState == PlaybackState.Stopped) {
				resetSeekBar();
				startProgressBlink();
				showCacheStatus(
						resolveCacheStatus(getCurrentTrackUrl(), CacheStatus.STOPPED));
			} else if (audioState == PlaybackState.Preparing) {
				startProgressBlink();
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() 
							&& (audioCacheService == null || !audioCacheService.isCached(trackItem.url))) {
						setStatusMessage(getString(R.string.buffering)); 
					}
				}
			}
		}
		getActivityTitleForAnalytics(); 
		new StringBuilder("Podcast (").append(ShareTextProvider.describe(this, parentClassIndex)).append(")");
	}

	/**
	 * Visible when the service plays this list at another index, for example playing index 3 while
	 * index 5 is shown. Nothing changes unless the visibility actually flips.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null 
					&& trackIndex != -1
					&& isPlaylistActive() 
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (wasVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void syncSeekBar() { 
		// Looked up on every call rather than through getSeekBar, so the bar is current after
		// onStop cleared it.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		boolean isNowPlayingTrack = isSamePlaylist && audioService.currentIndex == trackIndex;

		// For the prepared, playing track, the maximum, position and total time come from the
		// service. Other tracks show the progress saved in the cache, or zero.
		if (audioService.isPrepared() && isNowPlayingTrack) {
			seekBar.setMax(audioService.getDuration());
			int currentPos = audioService.getCurrentPosition();
			if (currentPos > 0) { 
				seekBar.setProgress(currentPos);
				setCurrentTimeText(TimeFormatter.formatTime(currentPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

			// Starts a progressUpdater chain only while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && currentItem != null) {
				int progress = audioCacheService.getProgress(currentItem.url);
				if (progress > 0) { 
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// Replaced on each sync. User drags seek the service only when it plays the shown track,
		// but the progress is always saved for the shown URL.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || audioService == null) {
					return;
				}
				boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean isNowPlayingTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
				if (isNowPlayingTrack) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.formatTime(progress));
				if (audioCacheService != null) {
					audioCacheService.setProgress(getCurrentTrackUrl(), progress);
				}
			}
		});
		// Shows the pause button only when the service is playing this screen's track.
		updatePlayPauseButtons(audioService.isPlaying() && isNowPlayingTrack);
	}

	private void resetSeekBar() {
		SeekBar seekbar = getSeekBar();
		if (seekbar != null) {
			seekbar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The save is requested while audioCacheService is still set, before the unbind below
		// clears it.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Views are cleared so the lazy getters find them afresh after the next start.
		statusText = null; 
		seekBar = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast15107_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			// An index kept from an earlier start or from saved state wins over the launching
			// intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else { 

				Intent activityIntent = getIntent();
				if (activityIntent != null) {
					index = activityIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
				
			}
		}
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		// Binds without starting; BIND_AUTO_CREATE creates the service if needed.
		// startAudioService starts it later when playback begins.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intentStart = new Intent("com.mivorio.dev468896.app507411.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intentStart.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 2);
			bindService(intentStart, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. The two flags are distinct bits, so adding
		// them equals OR-ing them. When it is already bound, only the cache files are selected
		// again.
		if (!cacheServiceBound && !cacheServiceStarting) {
			cacheServiceStarting = true;
			Intent intentStart = new Intent(
					"com.mivorio.dev468896.app507411.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intentStart);
			bindService(intentStart, cacheConnection,
					Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast15107_cache.dat");
		}
		// All three receivers go through the process-local LocalBroadcastManager and are created
		// only if onStop cleared them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			} 
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev468896.app507411.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507411.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev468896.app507411.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507411.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507411.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Returns early if the service is not bound yet; the connection calls syncSeekBar again
		// when it arrives.
		syncSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume(); 
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Keeps references for updateCacheMenuItems and updateGotoCurrentItem; these references
		// stay null until this runs.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
					shareItem.setIcon(R.drawable.ic_share_black_24dp);  
				}
			}
		} else {
			menu.removeItem(R.id.share);
		} 
		// Hands the inflater to the base class overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent intent;
		AudioItem currentTrackItem;
		switch (itemId) {
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentTrackUrl(), false);
			} else { 
				intent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", getCurrentTrackUrl());
				intent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentTrackUrl()); 
			}
			return true;
		case R.id.delete: 
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentTrackUrl());
			} else { 
				intent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", getCurrentTrackUrl());
				startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					currentTrackItem = playlist.getCurrentItem();
					if (currentTrackItem != null) {
						audioCacheService.setProgress(currentTrackItem.url, 0);
					}
				}
				SeekBar seekbar = getSeekBar();
				if (seekbar != null && isCurrentTrackActive()) {
					seekbar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.share:
			// Example: title "Ep 1", no artist, album "Show" and a parseable date give "Ep 1
			// (Show, date) url". If the only field, the date, does not parse, the result is "Ep 1
			// () url". A list without an item at trackIndex leaves the text empty.
			String shareText = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.pubDate;
					boolean hasArtist = artist != null && artist.length() > 0 ;
					boolean hasAlbum = album != null && album.length() > 0 ;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0 ;
					if (hasArtist  || hasAlbum || hasPubDate) {
						int flags = DateUtils.FORMAT_ABBREV_ALL 
								| DateUtils.FORMAT_SHOW_DATE;
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							} 
							if (hasPubDate) {
								Date episodeDate = DateFormats.parse(pubDate);
								if (episodeDate !=  null) {
									title += ", " + DateUtils.formatDateTime(this, 
											episodeDate.getTime(), flags);
								}
							} 
						} else if (hasAlbum) {
							title += album;
							if (hasPubDate) {
								Date episodeDate = DateFormats.parse(pubDate);
								if (episodeDate !=  null) {
									title += ", " + DateUtils.formatDateTime(this, 
											episodeDate.getTime(), flags);
								}
							} 
						} else if (hasPubDate) {
							Date episodeDate = DateFormats.parse(pubDate);
							if (episodeDate !=  null) {
								title += DateUtils.formatDateTime(this, 
										episodeDate.getTime(), flags);
							}
						} 
						title += ")";
					}
					title += " ";
					title += audioItem.url;
					shareText = title;
				}
			} else {
				shareText = getTitle().toString();
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is wrapped in the listening_to string and sent as plain text to a
			// chooser-less ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		case R.id.stop: 
			if (isPlaylistActive()) {
				Intent intentStop = new Intent("com.mivorio.dev468896.app507411.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intentStop);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track yet.
				if (currentIndex == -1) {
					Toast.makeText(this,
							R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					showTrack(currentIndex);
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences: 
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed in full each time the menu is prepared, unlike the change-only updates
		// elsewhere.
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Example: service list equals this list, current index 3, shown 5 gives visible;
				// current index -1 hides it.
				boolean isNotNowPlayingTrack = isSamePlaylist && currentIndex != -1 
						&& currentIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(isNotNowPlayingTrack);
			}
		}
		if (allowDownloads && audioCacheService != null && playlist != null) {
			String fileName = getCurrentTrackUrl();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean isCacheable = trackItem != null && trackItem.isCacheable() 
					&& !audioCacheService.isCached(fileName);
			if (downloadItem != null) { 
				boolean isVisible = (isCacheable) && canDownload(fileName);
				downloadItem.setVisible(isVisible);
			} 
			if (cancelDownloadItem != null) { 
				boolean isVisible = (isCacheable)
						&& isQueuedOrDownloading(fileName); 
				cancelDownloadItem.setVisible(isVisible);
			} 
			if (deleteItem != null) { 
				boolean isVisible = trackItem != null && trackItem.isCacheable() && audioCacheService.isCached(getCurrentTrackUrl());
				deleteItem.setVisible(isVisible); 
			} 
		} else {
			if (downloadItem != null) downloadItem.setVisible(false); 
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false); 
			if (deleteItem != null) deleteItem.setVisible(false); 
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}
       // Stored so that later getIntent calls, such as the one in onStart, see the new extras.
       setIntent(intent);

		Playlist currentList = Podcast15107_PlaylistManager.getCurrentPlaylist();
		if (currentList != null) {
			// The manager's current list replaces this one only when it has one; otherwise the old
			// list stays.
			playlist = currentList;
		}
		int index = intent.getIntExtra("TRACK_INDEX", -1);
		if (index != -1) { 
			showTrack(index); 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int textSwatchColor) {
		// -1 leaves the backgrounds unchanged. The text swatch is still applied, and -1 there
		// falls back to the theme tint.
		if (baseColor != -1) {
			toolbarColor = baseColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(textSwatchColor); 
	}

	@Override
	protected void setContentView() {
		// Called by the base activity to set this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}
}
