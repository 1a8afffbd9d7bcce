/*
 * Loads a playlist from a file, expands it with tracks taken from string-array resources, and
 * saves it, handling one queued intent at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * queries can answer without a service instance. Results go out as local broadcasts carrying the
 * filename or playlist id. The static currentPlaylist links the steps: a load sets it, an expand
 * reads and replaces it, and a save writes it, so an expand must follow a load. Cancel requests
 * are handled on the main thread in onStartCommand by flagging and cancelling the active loader or
 * expander.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio125979_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance and is reachable from the static accessors; a
	 * load sets it before broadcasting, and an expand fails with ERROR_EXPANDING while it is null.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The volatile fields below are shared: the worker thread in onHandleIntent sets the loader,
	 * the expander and the status, and the main thread sets cancelled in onStartCommand and cancels
	 * the loader and the expander there and in onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
	 * before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private final static String ACTION_LOAD         = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE         = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND       = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL       = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.action.CANCEL";
	public  final static String EXTRA_FILENAME      = "com.mivorio.dev468896.app507411.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID  = "com.mivorio.dev468896.app507411.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev468896.app507411.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID     = "com.mivorio.dev468896.app507411.PlaylistManager.extra.PLAYLIST_ID";
	public  final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507411.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS         = "com.mivorio.dev468896.app507411.PlaylistManager.extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Names the preferences file that holds the status string under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private final static String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR				  = "com.mivorio.dev468896.app507411.Radio125979.PlaylistManager.broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; setStatus stores PlaylistStatus.name(), which
	 * valueOf maps back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last step recorded even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio125979_PlaylistManager() {
		super("Radio125979_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
	 * FRESH; without this extra onHandleIntent uses one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio125979_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every branch of onHandleIntent and broadcastError sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported with no restart extras, since there is
				// nothing to retry with.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);		/* Not restartable */
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
				// Any of three cancel signals counts: the flag from onStartCommand, or the loader
				// or expander having been cancelled while the load ran.
				if (cancelled || (loader != null&& loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					/* Must pass filename as extra so that we can restart the load */
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;	/* Set current playlist tentatively so that broadcast receiver can expand it without reloading */
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once so the playlist expanded, and the id reported on failure, stay fixed
				// even if currentPlaylist is replaced meanwhile.
				final Playlist playlistToExpand = currentPlaylist;

				Playlist expandedPlaylist = null;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		/* Not restartable - should load first */
					return;
				}
				final String playlistToExpandId = playlistToExpand.id;
				
				// All four ids must name string arrays; Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the extra is true and the filename is not empty; a null filename
				// passes here but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// addTracks runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							// Copies the playback state and class names from the loaded playlist
							// so the expanded one resumes at the same track, position and modes.
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.trackIndex = playlistToExpand.trackIndex;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.trackPosition = playlistToExpand.trackPosition;
							expander.audioFolder = playlistToExpand.audioFolder;
							expander.className = playlistToExpand.className;
							expander.parentClassName = playlistToExpand.parentClassName;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// expander.cancel() from another thread is only noticed here, after build has
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand() */
			}
		}
	}
	
	
	/**
	 * The field is set first for the broadcasts; commit writes synchronously, so getStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		};
	}
		
	/**
	 * Broadcast an error status message to the receiver, with the filename or playlist id to restart from when given.
	 */
	private void broadcastError(String restartFromFilename, String restartFromPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the failure; receivers learn whether a retry is possible from which of
		// the filename and playlist id extras are present.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (restartFromFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, restartFromFilename);
		}
		if (restartFromPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, restartFromPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker thread is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;	/* Cancel flag should eventually be checked by the in-progress thread */
				
				/* Immediately cancel loading or expanding thread */
				if (loader != null) {
					// The state is set directly; the worker sees it through loader.isCancelled().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		// The cancel intent is still passed on to be queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status is
	 * set for failed, stale, missing and unreadable, but not for cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// Stays null when load() returns normally, since the catch blocks are the only places that
		// set it.
		PlaylistStatus errorStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The clock is read before load() so time spent loading does not count toward the age.
			long timeNow = 0;
			try {
				timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status; onHandleIntent then
				// detects the cancel itself.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// With the one-day default of 86,400,000 ms, a file written 90,000,000 ms before
				// timeNow is STALE, as is one whose lastModified lies after timeNow; a max age of
				// 0 skips both checks.
				final long millisecsSinceLastWrite = timeNow - loader.lastModified;
				if (maxAgeInMillisecs > 0 && (millisecsSinceLastWrite < 0 || millisecsSinceLastWrite > maxAgeInMillisecs)) {
					/* If last write is in future or is older than maxAge, the playlist is stale */
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only after the status is already FRESH.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(errorStatus);
		}					

		return playlist;
	}


	/**
	 * Return a reference to the most recently loaded or expanded playlist in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver created in savePlaylist, so it is left
		// alone to finish writing.
		if (status != PlaylistStatus.SAVING) {
			/* Cancel a pending or running load, except while saving */
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		/* Always cancel a pending or running expansion */
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save, and
		// passes the filename so the save can be retried.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
