/*
 * Runs a radio station list screen that shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService instead of playing audio itself. The playlist is either built
 * straight from string-array resources or loaded and expanded by Radio125979_PlaylistManager,
 * which hands playlists over through a static slot and reports back through local broadcasts
 * handled by PlaylistManagerReceiver. The playlist field is shared with the service, which may
 * hold the same or a replacement instance, and it is swapped wholesale whenever a new copy
 * arrives. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so service-driven UI updates happen between those two calls. Track info
 * dialogs fetch metadata on background tasks and post their results back through a main-thread
 * Handler.
 */
package com.mivorio.dev468896.app507411;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, list-item and context-menu listener, so the control buttons and the
 * PlaylistAdapter rows all call back into methods of this activity.
 */
public class Radio125979 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener,
		AdEvents.OnAdLoadedListener, AdEvents.OnAdFailedListener
{
	protected static boolean initialFlag = true;

	/**
	 * Static and so shared by every instance of this activity; in this class only
	 * isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Dialog ids for the managed showDialog/removeDialog calls; onCreateDialog builds the dialog
	 * and onPrepareDialog fills or starts work for it by switching on these same values.
	 */
	private static final int ID_DIALOG_TRACK_INFO     		= 2;
	private static final int ID_DIALOG_LOADING_METADATA  	= 3;

	/**
	 * These serve as context menu group ids, while the menu item id carries the playlist position,
	 * so onContextItemSelected reads the action from the group and the track from the item id. The
	 * first three also serve as runtime permission request codes, which is why
	 * onRequestPermissionsResult switches on them.
	 */
	private static final int CONTEXT_MENU_RINGTONE			= 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND= 2;
	private static final int CONTEXT_MENU_ALARM_SOUND		= 3;
	private static final int CONTEXT_MENU_SHARE				= 4;
	private static final int CONTEXT_MENU_TRACK_INFO		= 6;
	private static final int CONTEXT_MENU_PLAY				= 11;
	private static final int CONTEXT_MENU_DOWNLOAD			= 12;
	private static final int CONTEXT_MENU_REMOVE_DOWNLOAD	= 13;
	private static final int CONTEXT_MENU_PLAY_NOW			= 14;
	private static final int CONTEXT_MENU_PLAY_NEXT			= 15;
	private static final int CONTEXT_MENU_PAUSE				= 16;
	private static final int CONTEXT_MENU_STOP				= 17;
	private static final int CONTEXT_MENU_PLAY_FROM_START	= 18;
	private static final int CONTEXT_MENU_DELETE			= 19;

	/**
	 * Kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the
	 * return from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS	= 50;
	/**
	 * Written into the service and into play intents whenever this activity hands its playlist to
	 * the service.
	 */
	private static final int PLAYER_TYPE					= 3;

	/**
	 * One file name for load, save and expand requests, so all three act on the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME			= "Radio125979_playlist.json";

	/**
	 * Maximum age handed to loadPlaylist by onCreate and onRestart; onCreate passes 0 instead
	 * while a track info dialog is being restored.
	 */
	private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

	/**
	 * Keys in this activity's own getPreferences file, written by savePlaybackState;
	 * refreshPlaylistView reads KEY_LIST_INDEX back to restore the list scroll position.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate. STATE_GETTING_TRACK_INFO
	 * holds the pending AudioItem as a Parcelable, not a boolean.
	 */
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_METADATA_URI = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y= "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Last toolbar background colour from onToolbarSwatchReady, also applied to the controls bar.
	 */
	private int mToolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved in the
	 * bundle, and compared with the no_track string by the service receiver.
	 */
	private String statusText;
	/**
	 * Set when the player connection is made and cleared in onDestroy; it is null until binding
	 * completes, which is why most methods check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete context actions fall back to starting
	 * AudioCacheService with an equivalent intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/** The view for the dialog for track info */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog: captured in onSaveInstanceState, reapplied
	 * in onPrepareDialog, and reset to 0 whenever fresh info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what the info dialog displays; setTrackInfo or the metadata
	 * listener fill them, and they round-trip through the bundle so a rotated dialog shows the
	 * same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; onSaveInstanceState stores it so onCreate treats the fetch
	 * as still in progress after recreation.
	 */
	AudioItem pendingItem;
	/** The active metadata task or null if none is open */
	CacheTaskHandle metadataTask;
	/** The stream URI whose metadata could not be fetched last */
	volatile String lastBadMetadataUri;
	/** A flag to indicate that the playlist is capable of being expanded */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once autoplay has
	 * been attempted with a playlist and service present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item in the main menu; this is set to null if the refresh action is hidden */
	private MenuItem refreshMenuItem;
	/** A flag to show that we want to start the progress as soon as the action becomes available */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	/** A flag to indicate whether the info dialog is showing */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheHelper cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet read; onCreate fills it from ShareHelper, and the share fallback text uses
	 * it.
	 */
	int accentColor = -1;
	/**
	 * Both fields at -1 mean no request is waiting; every completion and cancel path resets both,
	 * and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1; // Request code used when asking for permissions
	private int pendingRequestIndex = -1; // Particular item index for the request
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlaybackSource playerSource = PlaybackSource.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the shown one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * ARGB with alpha 0xDF over white until applyColors replaces it with theme or swatch colours.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int toolbarControlColor = 0xDFFFFFFF;
	/**
	 * serviceBinding stops onStart from issuing a second bind while one is still pending; onStop
	 * resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries offered in onItemContextMenu and the handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by each blinker tick so the time view alternates between visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted from background metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/** Holds the last detected rotation */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the service's playlist wins when it is the same playlist, so the list shows the
	 * live copy with its current index; a service with no playlist, or an empty one, receives this
	 * activity's playlist instead.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			serviceBound = true;
			// Refresh title, time and buttons straight away, then start blinking if this playlist
			// is paused.
			isTimeEnabled();
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// The playlist may still be null while an asynchronous load runs; then reconciliation
			// waits for PlaylistManagerReceiver.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A different non-empty playlist in the service is left untouched, since
					// another screen's audio is playing.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(isCacheUiEnabled());
						isCacheUiEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(isCacheUiEnabled());
				}
				isCacheUiEnabled();
				// A track index from the launching intent takes priority over plain autoplay. Both
				// flags are cleared so that a later reconnect does not start playback again. As in
				// refreshPlaylistView, autoplay never interrupts playing audio and never restarts
				// this playlist's own paused track.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returning here skips the plain autoplay block, which the cleared flags would
					// make a no-op anyway.
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/** Cache service connection */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Radio125979_cache.dat");
			isCacheUiEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drop the helper tied to the cache service along with the binding.
			cacheHelper = null;
			isCacheUiEnabled();
		}
	};

	/** Toggles the visibility of the time display while paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time view if it was hidden last time and hides it otherwise,
			// then flips the flag.
			if (currentTimeView != null) {
				if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/** Updates the seek bar and time display once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The update re-posts itself only while audio is playing, so the loop ends on
					// pause or stop and has to be restarted by updatePlaybackUi.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Without a seek bar only the time text is updated, and the time view carries the
				// delayed post instead.
				isTimeEnabled();
				int position = audioService.getCurrentPosition();
				if (position != -1) setTimeText(formatTime(position));
				else setTimeText("0:00");
				if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	//--------------------------------------------------------------------------
	// H E L P E R S
	//--------------------------------------------------------------------------

	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised details are added only when at least one of artist, album or
				// year is present; otherwise the title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear) details = details + year;
					} else {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				// Remote items get their url appended after a space.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) text = item.url;
			}
		}
		// The result is wrapped in the listening_to string resource.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then checks storage permission. If granted the tone is set at once; if
	 * a rationale is due a dialog asks first; otherwise the permission is requested directly.
	 * onRequestPermissionsResult reads pendingRequestIndex, so the fields must be set before any
	 * request goes out.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showPermissionDialog wires this listener to both buttons, so any answer
						// other than the positive one drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio125979.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		// Maps the request code to a RingtoneManager type; any other code does nothing.
		switch (requestCode) {
		case CONTEXT_MENU_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The pending fields are cleared after the immediate action, since no permission result
		// will arrive.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Asks Radio125979_PlaylistManager to load the saved playlist file, passing the allowed age.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.LOAD", null, this, Radio125979_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * May be called off the main thread by a fetch task; task state is cleared immediately while
	 * the UI work is posted through the handler. The loading dialog is removed before the info
	 * dialog is shown.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ID_DIALOG_LOADING_METADATA);
					setTrackInfo(item, info);
					// A fresh result starts at the top rather than at a scroll offset saved for
					// earlier info.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_DIALOG_TRACK_INFO);
					isNotLastBadMetadataUri(item.url);
				}
			});
		}
	}

	/**
	 * Writes the mode to this activity's playlist and to the service's playlist, which may be a
	 * different object, then persists it under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Pushes the mode through the service's setter and into the local playlist, then persists it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Example: item title Station with server title Hits gives Station, a blank line, then Hits.
	 * Artist, album and year are blanked here; the file-metadata listener calls this first and
	 * then overwrites them with tag values.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// The empty info is detected by reference comparison with ShoutcastInfo.empty().
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
			// Five lines joined by the platform line separator: online or offline status (nonzero
			// status means online), current and unique listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play and pause are swapped so exactly one is visible when both views exist; buttons are
	 * looked up lazily because the controls layout is inflated from a stub.
	 */
	private void updateControlButtons(boolean playing) {
		// Only show the pause button if this activity's playlist is the one playing
		boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * Checks that the cached file exists on disk at the service's path; false when the cache
	 * service is unbound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * A null uri returns false, so a stream without a url goes straight to the dialog without a
	 * fetch.
	 */
	private boolean isNotLastBadMetadataUri(String uri) {
		return uri != null && !uri.equals(lastBadMetadataUri);
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * On the positive button opens the system write-settings screen for this package;
	 * onActivityResult then resumes the request through setRingtoneWithPermission, which still
	 * checks storage permission.
	 */
	private void requestWriteSettingsWithPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev468896.app507411"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	/** Hands the newly loaded playlist to the service, keeping the current track if it is the same playlist */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// The index is carried over only when the service is not on the activity's current
				// playlist but is the same as the new one; a service on some other playlist
				// returns early and keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// If the service index is unset or no longer points at the playing item, the
					// item is searched in the new playlist, first by item and then by url.
					// Example: stored index 3 but the playing item now sits at 5, so 5 is used.
					if (index == -1 || !servicePlaylist.getItem(index).isSameItem(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.url);
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copies the playback state so that UI code reading newPlaylist.status sees paused
				// or playing, not a fresh default.
				newPlaylist.status = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isTimeEnabled() {
		return true;
	}

	/**
	 * -1 means take the control colour from the toolbar theme; if no theme attribute is set, the
	 * previous controlColor stays. The play, pause, stop, title and time views all receive
	 * controlColor.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				controlColor = ThemeAttributes.getControlColor(ThemeAttributes.getThemedContext(this, themeResId));
			}
		} else {
			controlColor = color;
		}
		toolbarControlColor = controlColor;
		int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarControlColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, themeResId), controlColor);
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(controlColor);
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(controlColor);
		ImageView stopImage = findViewById(R.id.stop);
		if (stopImage != null) stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and phone capability when the type is ringtone. Each failure shows its own toast; on
	 * success SetRingtoneService does the work.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				else item = null;
				if (item != null) {
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without a phone radio cannot take a ringtone, but notification and
					// alarm sounds are still allowed.
					if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev468896.app507411.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev468896.app507411.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.mivorio.dev468896.app507411.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * Sets the local index, then takes the item from the adapter's playlist; nothing is started if
	 * the adapter, item or service is missing. Clearing trackTitleView makes updatePlaybackUi
	 * fetch a new title; when unbound, the bind callback performs that update instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", index);
			startService(startIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is recorded even when the title view is not found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private static boolean isCacheUiEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager a playlist shell with this screen's path, modes and class-name id through
	 * the static slot, plus the resource ids of the track arrays, and asks it to save after
	 * expanding. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125979_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio125979/radio_playlist_507411_468896_125979";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio125979_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125979_track_files);
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125979_track_titles);
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125979_track_descriptions);
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125979_track_types);
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row (0 by default). Autoplay follows the same rules as the service connection; if the
	 * playlist or service is still null, the flags are kept for onServiceConnected.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isFromPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isFromPlaylist) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isFromPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isFromPlaylist) playTrack(0);
			} else return;
			// Reached after either autoplay branch, so a requested track index also clears plain
			// autoplay.
			autoPlayPending = false;
		}
	}

	/**
	 * A shared preferences file named after AudioActivity, so shuffle and repeat modes are shared
	 * with any code that opens the same file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev468896.app507411.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, the playlist status name and its current index in this
	 * activity's preferences; runs in onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get first item index
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			// Save playback state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.status.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is the same as this activity's, which lets controls
	 * and broadcasts tell this screen's playback from another's.
	 */
	private boolean isPlayingPlaylist() { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

	/**
	 * The time view is forced visible because the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 apps need no runtime grant to write system settings.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu does not exist yet, the request is remembered so onCreateOptionsMenu can start
	 * the progress once the refresh item is found.
	 */
	private void showRefreshAction() {
		boolean startProgress;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		this.startProgressWhenReady = startProgress;
	}

	/**
	 * Also clears the time text when no seek bar is present.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		this.startProgressWhenReady = false;
	}

	/**
	 * Acts only on this activity's playlist. The title is set only when trackTitleView is null,
	 * which playTrack and onStop arrange, and a playing service restarts the once-a-second
	 * progress loop.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();
				setTimeText(position != -1 ? TimeFormatter.formatTime(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000L);
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Places the current playlist in the manager's static slot before starting the save, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.SAVE", null, this, Radio125979_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio125979_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinker != null) blinker.start();
	}

	//--------------------------------------------------------------------------
	// L I S T   C A L L B A C K S
	//--------------------------------------------------------------------------

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when the flag is set and the device has a phone radio.
			if (ringtoneEnabled && hasCellular()) menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	//--------------------------------------------------------------------------
	// R E S O U R C E S
	//--------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio125979_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	//--------------------------------------------------------------------------
	// A C T I V I T Y   L I F E C Y C L E
	//--------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the write-settings screen, the pending tone request resumes if
		// writing is now allowed and is dropped otherwise.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != CONTEXT_MENU_TRACK_INFO) {
				switch (groupId) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemId);
						else requestWriteSettingsWithPermission(CONTEXT_MENU_RINGTONE, itemId);
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
						else requestWriteSettingsWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
						else requestWriteSettingsWithPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
						return true;
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String message = buildNowPlayingText(item);
								if (message.length() == 0) message = getString(R.string.listening_to, ShareHelper.getShareTitle(this, accentColor));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.source.isStream()) {
							// Separate request codes keep each PendingIntent distinct, since
							// PendingIntent matching ignores extras; with flags 0 a matching
							// existing PendingIntent would be returned with its old extras.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev468896.app507411.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_MANAGER_PREFIX", Radio125979_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev468896.app507411.extra.TITLE", title);
							Intent loadPlaylistIntent = Radio125979_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The nested load intent lets the play request reload this playlist
							// from its file, since the play intent carries only its id and manager
							// prefix.
							playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service is called directly; otherwise an equivalent
							// DOWNLOAD intent with autoplay is started.
							if (audioCacheService != null) audioCacheService.download(item.url, false, true, playPendingIntent);
							else {
								Intent intent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", item.url);
								intent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.source.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false);
								return true;
							}
							Intent intent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", item.url);
							intent.putExtra("com.mivorio.dev468896.app507411.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_REMOVE_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							audioCacheService.deleteCachedFile(item.url);
							return true;
						}
					}
					break;
				// Both entries play the selected track immediately through playTrack.
				case CONTEXT_MENU_PLAY_NOW:
				case CONTEXT_MENU_PLAY_NEXT:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case CONTEXT_MENU_PAUSE:
					// Pause and stop apply only when the selected row is the current track of this
					// playlist in the service.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				// For the current track, seeks to 0 and resets cached progress; for any other
				// track, only the cached progress is reset, and only if the cache service is
				// bound.
				case CONTEXT_MENU_PLAY_FROM_START:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
								return true;
							}
							Intent intent = new Intent("com.mivorio.dev468896.app507411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev468896.app507411.extra.FROM_URI", item.url);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
				}
			} else if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.source.isStream();
					pendingItem = item;
					showDialog(ID_DIALOG_LOADING_METADATA);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio125979_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) musicControls.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Create the list
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = ShareHelper.getAccentColor(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A restored track info dialog or a saved pending item both count as getting track
			// info.
			gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadMetadataUri = savedInstanceState.getString(STATE_LAST_BAD_METADATA_URI);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Autoplay applies only to a fresh launch not opened from a notification, so recreation
		// does not restart playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, no second request is sent; the flags are
		// restored and the progress is shown while expanding, and the result arrives through
		// PlaylistManagerReceiver.
		if (!Radio125979_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio125979_track_types, R.array.Radio125979_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY : 0L);
			} else {
				// Create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio125979/radio_playlist_507411_468896_125979";
				// addTracks returns the builder that the remaining settings go onto.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio125979_track_files, R.array.Radio125979_track_titles, R.array.Radio125979_track_descriptions, R.array.Radio125979_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// The built playlist is ready at once, so the list is filled now rather than by a
				// broadcast.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio125979_track_types, R.array.Radio125979_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio125979_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Set volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) rotation = defaultDisplay.getRotation();

		// -1 takes theme colours until onToolbarSwatchReady supplies swatch colours.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ID_DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so a dismissed dialog is not shown again
					// after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

		case ID_DIALOG_LOADING_METADATA:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the loading dialog cancels the running fetch and forgets the
					// item; with no task running nothing is cleared.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(ID_DIALOG_LOADING_METADATA);
					}
				}
			});
			return dlg;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menuInflater is needed by superclass, just pass it to avoid calling getMenuInflater twice
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// The refresh item is kept only when needed, and a progress requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflater is passed on so the superclass uses the same instance.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch and dropping the pending item means nothing is resumed for them
		// after destruction.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saving the scroll row first lets refreshPlaylistView restore it when the expanded
			// playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) message += " ";
					message += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) message = getString(R.string.listening_to, ShareHelper.getShareTitle(this, accentColor));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the scroll row and playback status whenever the screen leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ID_DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View heading;
				View line;
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after layout, so the restored offset
							// can be reached once the content has its height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == ID_DIALOG_LOADING_METADATA) {
			// Streams get server statistics instead of file tags; assets are opened through
			// AssetManager, and any other item is loaded by url.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Streams get server statistics instead of file tags. A URI whose fetch failed
				// before goes straight to the dialog with empty info. A failure also stores the
				// URI in lastBadMetadataUri so it is not tried again.
				if (item.source.isStream()) {
					// Don't retry a stream whose metadata page failed last time
					if (isNotLastBadMetadataUri(item.url)) {
						pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
							@Override
							public void onFetchFailed() {
								// The failed uri is remembered so the next request for it skips
								// the network.
								lastBadMetadataUri = item.url;
								onTrackInfoLoaded(item, ShoutcastInfo.empty());
							}

							@Override
							public void onFetchSucceeded(ShoutcastInfo info) {
								onTrackInfoLoaded(item, info);
							}
						});
						metadataTask = fetchTask;
						fetchTask.execute(new String[] { item.url });
						return;
					}
					// A uri that failed last time goes straight to the dialog with empty info.
					onTrackInfoLoaded(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				MetadataListener listener = new MetadataListener() {
					@Override
					public void onMetadataLoadFailed() {
						// A null info makes setTrackInfo use only the item's own title and
						// description.
						onTrackInfoLoaded(item, null);
					}

					@Override
					public void onMetadataLoaded(final MediaMetadata data) {
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(ID_DIALOG_LOADING_METADATA);
									// setTrackInfo supplies the title and description first; tag
									// values then replace the title, artist, album and year.
									setTrackInfo(item, null);
									if (data != null) {
										trackInfoTitle = data.getTitle();
										trackInfoArtist = data.getArtist();
										trackInfoAlbum = data.getAlbum();
										trackInfoYear = data.getYear();
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(ID_DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						String uri = item.url;
						String audioFolder = playlist.audioFolder;
						// Example: folder radio and uri a.mp3 open radio/a.mp3; a null or empty
						// folder opens the uri as it is.
						String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(ID_DIALOG_LOADING_METADATA);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(ID_DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				MetadataLoader loaderTask = new MetadataLoader(listener);
				metadataTask = loaderTask;
				loaderTask.execute(new String[] { item.url });
				return;
			}
			// With no pending item there is nothing to load, so the loading dialog is just
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(ID_DIALOG_LOADING_METADATA);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status
		// a reload no older than one day.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Radio125979_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) loadPlaylist(ONE_DAY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		savedInstanceState.putString(STATE_LAST_BAD_METADATA_URI, lastBadMetadataUri);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerSource = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev468896.app507411.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507411.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507411.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507411.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev468896.app507411.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Radio125979_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these views makes the next updatePlaybackUi look them up again and set the
		// title anew.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			mToolbarSwatchColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(mToolbarSwatchColor);
		}
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() { this.setContentView(R.layout.audio_main); }

	//-----------------------------------------------------------------------------
	// S E T   R I N G T O N E   R E C E I V E R
	//-----------------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507411.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev468896.app507411.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//--------------------------------------------------------------------------
	// P L A Y L I S T   M A N A G E R   R E C E I V E R
	//--------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// handOverToService must be computed before playlist is replaced below, because it
				// compares the service's playlist with the old one. It is true when the service
				// has no playlist yet or is already on this activity's playlist; in either case
				// the new instance is handed over below.
				boolean handOverToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio125979_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Saved right away so the stored file matches the playlist now in use.
					savePlaylist();
					if (handOverToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					isSeekBarEnabled();
					isTimeEnabled();
					updatePlaybackUi();
					// A paused service on this playlist gets the blinking time as on connect.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheUiEnabled();
				}
			}
			else if ("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the playlist is replaced, as in the LOADED branch.
				boolean handOverToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio125979_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (handOverToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					isCacheUiEnabled();
				}
				// Hidden whether or not a playlist arrived, so the progress does not stay on.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev468896.app507411.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
					// the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheUiEnabled();
		}
	}

	//-----------------------------------------------------------------------------
	// A U D I O   S E R V I C E   R E C E I V E R
	//-----------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingPlaylist()) return;
			if ("com.mivorio.dev468896.app507411.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.STATE");
				intent.getIntExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. Preparing shows the new
				// title and resets time, Stopped clears progress and title, Playing restarts
				// updates, and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updateControlButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					// The title is cleared unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				case Playing:
					isSeekBarEnabled();
					isTimeEnabled();
					updatePlaybackUi();
					updateControlButtons(true);
					stopBlinking();
					break;
				case Paused:
					updateControlButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev468896.app507411.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is shown in both the seek bar and the time text.
					int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app507411.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				} else {
					isTimeEnabled();
					int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app507411.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev468896.app507411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Text that arrives while stopped is blanked unless the title reads no_track;
					// empty text becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev468896.app507411.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev468896.app507411.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	//-----------------------------------------------------------------------------
	// C A C H E    H E L P E R
	//-----------------------------------------------------------------------------

	/** Brings the cache status of the playlist items in line with the files and the playback state */
	final class CacheSyncTask extends AsyncTask {
		Radio125979 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
				boolean downloadAllowed = NetworkPrefs.canDownload();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, isCurrent is tested against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Pinned items lose the pin when caching is off or the file is
								// missing; downloaded items are pinned when the file exists and
								// caching is on, and reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading when downloads are allowed; a
								// PLAYING or STREAMING mark on any item that is not the current
								// one in this playlist becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isStream()) activity.audioCacheService.download(item.url, false);
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while audio plays and
							// PAUSED while paused; any other state leaves it as it is.
							if (isPlayingPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									newStatus = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) continue;
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the pin and download reconciliation runs.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) continue;
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground; the list is redrawn only if something changed and
			// the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
