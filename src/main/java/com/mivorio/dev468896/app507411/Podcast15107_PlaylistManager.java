/*
 * Runs playlist work as a background service: each queued intent loads a playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, or saves it to a
 * file. Results go out as local broadcasts. Each step also stores a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isExpanding and isSaving queries work
 * from any context, even when the service is not running. The static currentPlaylist links the
 * steps: a successful load or expand replaces it, while EXPAND and SAVE read it, so one of those
 * must set it first. A cancel request acts at once on the main thread instead of waiting in the
 * queue.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread. Only
 * onStartCommand and onDestroy run on the main thread.
 */
public class Podcast15107_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.mivorio.dev468896.app507411.Podcast15107.PlaylistManager";
    /**
     * Broadcast actions are this prefix plus "broadcast.", so getActionPrefix is enough for other
     * classes to rebuild their names.
     */
    private static final String ACTION_PREFIX = ACTION_BASE + '.';
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix that differs from the action prefix. Receivers must read them with
     * these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev468896.app507411.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), which receivers can turn back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** This broadcast is returned if the PlaylistManager encounters an error and isn't able to complete the operation. */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The preferences file is named after ACTION_BASE and holds one key, STATUS, with the name of
     * the latest status.
     */
    private static final String PREFS_NAME = ACTION_BASE;
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile because they are shared: the worker thread sets the status, the
     * loader and the expander, and the main thread sets cancelled in onStartCommand and cancels the
     * loader and the expander there and in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Podcast15107_PlaylistManager() {
        super("Podcast15107_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from a file in the background,
     * without any limit on the playlist's age.
     *
     * @param context
     * @param filename The name of the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides the one-day default in onHandleIntent, so the file loads
        // whatever its lastModified is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the Action Prefix String
     * 
     * @return string
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast15107_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers with the last
     * status written even after the service has stopped. It gives UNKNOWN when the key is absent,
     * and valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_KEY_STATUS)) {
                String statusStr = sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here as well as in isLoading, so during an expansion isLoading and isSaving
     * are both true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override 
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {
        // This is skipped while status is SAVING, because playlistLoader then holds the loader
        // that savePlaylist built to write the file. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so every later LOAD or EXPAND handled by this instance
                // ends as cancelled.
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation of any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any file work, so isLoading already reports true
                // while the file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING. The error broadcast then carries
                // the filename extra only when it is empty, not when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if the service was cancelled or either worker was
                    // cancelled. An expander left cancelled by an earlier EXPAND in this instance
                    // also counts.
                    if (!this.cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a load that succeeded and was
                                // not cancelled, so later EXPAND and SAVE intents work on this
                                // playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This overwrites whatever loadPlaylist set, even FRESH, so the persisted
                        // status reflects the cancellation.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Works on a snapshot of the shared playlist. If it is null, the result is
                // ERROR_EXPANDING and the error broadcast has no playlist id.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // An absent extra gives id 0, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING. An empty filename turns saving off.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point returns early, without building
                    // anything.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // A new expander replaces any earlier one, so cancel and onDestroy
                                // act on this one. The metadata copied next carries over to the
                                // expanded playlist, and addTracks takes four arrays read from the
                                // resources.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] media = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.link = playlist.link;
                                    playlistExpander.audioFolder = playlist.audioFolder;
                                    playlistExpander.className = playlist.className;
                                    playlistExpander.parentClassName = playlist.parentClassName;
                                    newPlaylist = playlistExpander.addTracks(media, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled request still reports the outcome of the expansion below
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the new playlist before the broadcast goes out
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving sets SAVING and then SAVED or ERROR_SAVING, so the final
                        // persisted status is the save's rather than EXPANDED, and a second
                        // broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when build() returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                this.savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, otherwise null with the
     * status saying why. A cancelled loader leaves status at LOADING, and onHandleIntent then sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: with the one-day limit, a file modified 10 hours earlier gives an age
                // of 10 h, which is at most 24 h, so FRESH; one modified 30 hours earlier is
                // STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel the status is not changed here; a failure without an exception is
                // ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistLoader.lastModified;
                    // A negative age, meaning the file's time lies in the future, also counts as
                    // STALE unless there is no age limit.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks
                        // cancellation, so it has the playlist even if the load is then reported
                        // as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader and writes it to the file. The playlistLoader field is
     * reassigned, so cancel and onDestroy see this writer. Any invalid input or IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            try {
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(savedIntent);
                // Returns so the error tail below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the instance field and the preferences that readStatus reads. commit writes
     * synchronously, so the new status is visible to other readers once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the status before calling this.
     * The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Let listeners know the operation failed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
