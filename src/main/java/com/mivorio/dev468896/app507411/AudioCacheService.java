/*
 * Keeps an in-memory audio cache map for each cache filename and makes one of them current. It
 * drives downloads, saves and loads by starting the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, then listens for their local broadcasts through
 * four inner receivers that onCreate registers. Results are broadcast again to the app under this
 * service's own action names. The static cacheMaps registry, the cache and currentFile pair, the
 * savingFile and loadingFile guards, and the pendingDownloads set with the activeDownloads counter
 * are the state these paths share. A save happens only when lastChangeTime is later than
 * lastSaveTime.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each extra and action string below must match what the helper services send or read, because
 * intents and broadcasts are matched only by these exact strings.
 */
public class AudioCacheService extends Service implements AudioCacheSource {
    private static final String EXTRA_FILENAME = "com.mivorio.dev468896.app507411.extra.FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev468896.app507411.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev468896.app507411.extra.PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev468896.app507411.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev468896.app507411.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev468896.app507411.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.mivorio.dev468896.app507411.extra.FILE";
    private static final String EXTRA_STATUS = "com.mivorio.dev468896.app507411.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev468896.app507411.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev468896.app507411.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev468896.app507411.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev468896.app507411.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev468896.app507411.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev468896.app507411.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev468896.app507411.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev468896.app507411.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev468896.app507411.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev468896.app507411.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev468896.app507411.extra.TOTAL_BYTES";

    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted but do nothing.
     */
    private static final String ACTION_START = "com.mivorio.dev468896.app507411.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev468896.app507411.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev468896.app507411.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev468896.app507411.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev468896.app507411.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev468896.app507411.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends through broadcastManager, each with CATEGORY_DEFAULT so that
     * filters adding that category match them.
     */
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev468896.app507411.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DELETED = "com.mivorio.dev468896.app507411.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "com.mivorio.dev468896.app507411.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.mivorio.dev468896.app507411.AudioCache.broadcast.SAVED";
    private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev468896.app507411.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev468896.app507411.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_ERROR = "com.mivorio.dev468896.app507411.AudioCache.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.mivorio.dev468896.app507411.AudioCache.broadcast.CANCELLED";

    /**
     * DOWNLOADER_ACTION_CANCEL is sent to FileDownloader by cancelDownload; the other four are the
     * downloader results that FileDownloaderReceiver listens for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev468896.app507411.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.ERROR";

    /**
     * Save results; AudioCacheSaverReceiver matches each one by its EXTRA_FILENAME against
     * savingFile.
     */
    private static final String SAVER_SAVED = "com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.ERROR";

    /**
     * Load results, each read with EXTRA_FILENAME and, for preloads, EXTRA_MERGE_AND_DELETE set to
     * true.
     */
    private static final String LOADER_LOADED = "com.mivorio.dev468896.app507411.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev468896.app507411.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.mivorio.dev468896.app507411.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.mivorio.dev468896.app507411.AudioCacheLoader.broadcast.ERROR";

    /**
     * The action starts AudioCacheUpdater from sendSetDownloaded; the three results are handled by
     * AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev468896.app507411.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED = "com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Passed to every download as EXTRA_ACCEPT_HEADER.
     */
    private static final String DOWNLOAD_ACCEPT_HEADER = "audio/*";

    /**
     * Registered in onCreate and unregistered and set to null in onDestroy, so a non-null value
     * means the receiver is live.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename whose map is held in cache. It stays empty until setCurrentFile runs, and download
     * tags each request with it so the receivers can tell whether a result belongs to the current
     * map.
     */
    private String currentFile = "";
    /**
     * Filename of the load in flight. loadFile refuses a second request for the same name, and the
     * loader receiver clears it when that load ends. onCreate sets it to an empty string.
     */
    private String loadingFile;
    /**
     * A load that waits for a save to finish. Each save result starts it, and loadFile or a
     * matching LOADER_LOADED clears it.
     */
    private String pendingLoad = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service. Because onUnbind returns true,
        // clients that bind again cause onRebind.
        return new AudioBinder<>(this);
    }

    /**
     * With a bound instance, this saves directly but only if there are changes. Otherwise it
     * starts the service with ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED set and no filename, so
     * onStartCommand falls back to currentFile and checks hasChanged. If a fresh instance starts
     * this way, currentFile is empty and both timestamps are 0, so nothing is saved. A null
     * context does nothing.
     */
    static void requestSave(Context context, AudioCacheService boundService) {
        if (context != null) {
            if (boundService != null) {
                boundService.saveIfChanged();
            } else {
                Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null,
                        context.getApplicationContext(), AudioCacheService.class);
                saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(saveIntent);
            }
        }
    }

    private void sendSetDownloaded(String filename, String key, String path, Intent downloadedIntent) {
        // Lets AudioCacheUpdater mark the item as downloaded in the cache file that requested it
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent setDownloadedIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The downloaded intent's extras are copied first and the three puts below come after, so
        // filename, key and path always come from the arguments even if the copied extras hold the
        // same names. Other extras from the downloader, such as the autoplay ones, pass through
        // unchanged.
        if (downloadedIntent != null) {
            setDownloadedIntent.putExtras(downloadedIntent.getExtras());
        }
        setDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        setDownloadedIntent.putExtra(EXTRA_KEY, key);
        setDownloadedIntent.putExtra(EXTRA_PATH, path);
        // ContextCompat calls startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(this, setDownloadedIntent);
    }

    /**
     * A null map removes the entry for that filename, and an empty filename is ignored. The
     * registry is static, so it is shared by every instance of this service and stays after
     * onDestroy.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily on first registration. ConcurrentHashMap rejects null keys and values,
        // and the checks around the put and remove keep both out.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Static registry from cache filename to its map. After onDestroy, a later switch to a
     * filename still registered here reuses that map and does not load from disk.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * lastChangeTime is stamped by cacheListener on every status change and after loads.
     * lastSaveTime is stamped only when a SAVER_SAVED result matches savingFile. If a change
     * happens at 1300 after a save at 1200, hasChanged is true; a save at 1400 makes it false
     * again. Both start at 0, so a fresh instance reports no change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Saves the current map under currentFile. finishDownload, onDestroy and requestSave call it.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFile, cache);
        }
    }

    /**
     * Filename of the save in flight. saveFile refuses another save of that name until
     * AudioCacheSaverReceiver clears it on any save result.
     */
    private String savingFile;

    /**
     * Writes a flag named "notfound_" plus the filename into this service's private preferences.
     * Once the flag is set, preload no longer requests that filename.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        // apply writes to disk asynchronously, so this method does not wait for the write.
        editor.apply();
    }

    private void saveFile(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // Only a save of the same name is refused. A save of another name replaces savingFile, so
        // a later reply for the earlier name no longer matches. For example, saving "a" and then
        // "b" leaves savingFile as "b", and a SAVED reply for "a" updates neither lastSaveTime nor
        // savingFile.
        if (filename.equals(savingFile)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered just before the save starts, so it can be reached by filename
        // through the static getCacheMap while the save runs.
        AudioCacheService.registerCache(filename, cacheMap);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;

        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the map for filename current. If none is registered, an empty map is created,
     * registered and filled later by an asynchronous load; the LOADER_LOADED handler then calls
     * this again with mergeCurrent true. If a map is registered, this service's listeners are
     * attached to it, and when mergeCurrent is true and it differs from cache, the entries of
     * cache are merged into it first. currentFile is updated in both cases.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) {
            cache = new AudioCacheMap(deleteListener);
            // Without this listener, status changes in the new map would neither stamp
            // lastChangeTime nor be broadcast.
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = cacheListener;
            if (mergeCurrent && cache != null) {
                if (loadedCache != cache) {
                    loadedCache.mergeFrom(cache);
                }
            }
            cache = loadedCache;
        }
        currentFile = filename;
    }

    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles a preload result. The current map's entries are merged into the map loaded under
     * filename, that map becomes cache and is registered under currentFile, and then the other
     * file is deleted, flagged as not found and removed from the registry. It returns false when
     * filename is empty, is the current file or has no registered map, and in that case nothing is
     * changed.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }

        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) {
            return false;
        }
        if (loadedCache != null) {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = cacheListener;
            if (loadedCache != cache && cache != null) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
            registerCache(currentFile, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, so the
        // file is found where the cache files are kept under their bare filename.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // The deletion runs asynchronously through CacheCleaner, and its result is ignored.
            CacheCleaner cacheCleaner = new CacheCleaner(new CacheCleaner.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // nothing to do once the merged file is deleted
                }
            });
            cacheCleaner.execute(path);
        }
        // Flagging the file means a later preload does not request the file that was just merged
        // in.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
        return true;
    }

    /**
     * Attached to every map this service makes current. It turns each delete result into a DELETED
     * broadcast or into an ERROR broadcast with a message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Only replies whose filename equals savingFile are used. Each of the three outcomes clears
     * savingFile, so the next save of that name can go out, and then starts any pendingLoad. Only
     * SAVED stamps lastSaveTime, so after a cancelled or failed save hasChanged stays true and a
     * later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    private StatusListener statusListener;
    /**
     * Every status change in the current map stamps lastChangeTime. This means status changes
     * alone are enough for the next saveIfChanged to write the file. The change is then broadcast
     * and passed on to statusListener when that is set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * When the count of active downloads falls to zero or below, it is clamped to 0, any changes
     * are saved and the foreground notification is removed. With two downloads the count goes 2,
     * then 1 (still in the foreground), then 0 (save and stop). The clamp keeps extra calls for
     * keys that were not counted from making the count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is set back to null when it becomes empty, so isPending fails fast and markPending
     * creates a new one when needed.
     */
    private void removePending(String key) {
        if (pendingDownloads == null) {
            return;
        }
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/', or
     * otherwise the whole path; null gives an empty string. For example, "/a/b/c.mp3" gives
     * "c.mp3", "d\\x.mp3" gives "x.mp3", and "a/b\\c" gives "b\\c".
     */
    static String fileName(String path) {

        String filename;
        if (path == null) {
            filename = "";
        } else {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos < 0) {
                filename = path;
            } else {
                filename = path.substring(pos + 1);
            }
        }
        return filename;
    }

    /**
     * Writes the current map under the given name, which can differ from currentFile when
     * ACTION_SAVE_CACHE names another file.
     */
    private void queueSave(String fname) {
        saveFile(fname, cache);
    }

    /**
     * Routes loader results. Merge-and-delete results come from preload and are folded into the
     * current map, while plain results are used only if they are for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    // lastChangeTime is stamped only when the merge took place, so the merged map
                    // is written on the next saveIfChanged.
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Adopts the registered map for this filename and merges into it any
                        // entries that the current map gained while the load ran.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }

                        // Marks the map as changed so the merged result is saved on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // A missing file that was asked for by preload is flagged so that preload does not
                // ask again. For a regular load it is reported as an error with no message, but
                // only if it matches loadingFile.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // errors while merging are ignored
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belong to another cache file and were forwarded
     * by sendSetDownloaded. SAVED fires the autoplay intent and broadcasts DOWNLOADED. If this
     * service holds the key as pending, the key is released and the download is counted as
     * finished. CANCELLED and ERROR release a pending key without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                // A PendingIntent that was cancelled throws here, and the
                                // exception is ignored, so playback is simply skipped.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * isCurrent compares the filename tag that download put on the request with currentFile. An
     * event for another file still updates the current map when that map tracks the key. cache is
     * used without a null check because onDestroy unregisters this receiver before it sets cache
     * to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrent;

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (filename != null && filename.equals(currentFile)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            // FileDownloader downloading event
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding a key to the set twice has no effect. Marking the key here also
                        // covers downloads that were not started by this instance's download
                        // method, so their later results count as finished.
                        markPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            // FileDownloader downloaded event
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean processEntry = false;
                    if (isCurrent || cache.isTracked(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is pinned before its status becomes DOWNLOADED, so listeners
                        // notified of that status see it already pinned.
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // isPending must be read before removePending clears the key, because
                        // afterwards it would always be false.
                        processEntry = isCurrent || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, path);
                        if (processEntry) {
                            finishDownload();
                        }
                    }
                    // When the download was tagged for another cache file, the result is forwarded
                    // to the updater even if the current map also tracks the key, so that file's
                    // saved copy records the download.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The download belongs to another cache file
                        sendSetDownloaded(filename, key, path, intent);
                    }
                }
                // Each branch after DOWNLOADING returns early; the DOWNLOADING branch does not,
                // but none of the later action checks can match its action.
                return;
            }

            // FileDownloader progress event
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long size = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String dest = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = (dest != null ? fileName(dest) : "");
                        // The builder is shared with download, and the notification uses the same
                        // id as startForeground, so each progress event updates the foreground
                        // notification in place.
                        Notification note = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
                return;
            }

            // FileDownloader cancelled event
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        // Only a status change marks a cancellation. The app sees it through the
                        // STATUS_CHANGE broadcast that cacheListener sends.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
                return;
            }

            // FileDownloader error event
            if (DOWNLOADER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String description = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty description from the downloader is broadcast in EXTRA_FILE;
                        // otherwise an error with no message is sent.
                        if (description != null && description.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction(ACTION_ERROR);
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra(EXTRA_FILE, description);
                            broadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(key)) {
                            removePending(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused for every download notification on the "audio_cache" channel, which
     * onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;

    /**
     * pendingDownloads holds the keys whose downloads were started or seen downloading, and is
     * null when empty. activeDownloads counts download calls that hold the foreground, and
     * finishDownload lowers it.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, because removePending sets it back to null once it becomes
     * empty.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before the receivers are registered below and before any broadcast
        // method runs, since all of them use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, a notification must have a channel. This channel is low importance,
        // shows no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already creates a map; it is replaced here only if it is null or
        // the EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Return true if you would like onRebind to be called for clients binding again
    }

    /**
     * The receivers are unregistered first so that no broadcast arrives after cache is cleared.
     * Pending changes are then saved, but the reply to that save is no longer received. The
     * listeners are detached because the map stays in the static registry and would otherwise call
     * back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects a non-null intent with an action; a null action throws here.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to currentFile, and an empty result makes saveFile do
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without EXTRA_ONLY_IF_CHANGED the save always goes out; with it, the save goes out
            // only when hasChanged is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                queueSave(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoPlay, playIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The result of deleteCachedFile is ignored here.
            deleteCachedFile(key);
        }
        // Not restarted if killed
        return START_NOT_STICKY;
    }

    /**
     * Java runs field initializers in textual order, so this line sees deleteListener, which is
     * declared further up, already assigned. Moving it above that declaration would pass null to
     * the map.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    LocalBroadcastManager broadcastManager;

    /**
     * Expects a non-null filename, and an empty one is ignored. Switching from no current file
     * merges the unnamed map's entries into the map for filename. Switching from another file
     * first registers and saves the old map under its own name and then switches without merging,
     * so the two files stay separate. When cache is null, the old map is not saved.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Save the current file when switching away from it
            AudioCacheService.registerCache(currentFile, cache);
            queueSave(currentFile);
        }
        switchCache(filename, false);
    }

    /**
     * Loads another cache file in merge-and-delete mode, so its entries end up in the current map
     * and its file is removed. Files flagged as not found and the current file are skipped.
     * loadingFile is not set, so preloads are not limited by the one-load guard in loadFile.
     */
    public final void preload(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean isLoadable = true;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            isLoadable = !prefs.getBoolean("notfound_" + filename, false);
        }

        if (isLoadable && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    /**
     * Only one load per name can be in flight. Starting a load for another name replaces
     * loadingFile, so cancel and error results for the earlier name no longer match.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loadIntent);

        if (filename.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

    public final boolean download(String key, boolean autoPlay) {
        return download(key, false, autoPlay, null);
    }

    /**
     * A key already pending returns true without counting it again. Every other path increments
     * activeDownloads and enters the foreground before the cache and network checks; a path that
     * starts no downloader lowers it again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        Notification note = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);

        if (cache != null) {
            if (key != null && key.length() > 0) {
                // A hit needs both a cached entry and the file on disk. In that case the item
                // becomes READY, ALREADY_IN_CACHE is broadcast, and finishDownload cancels out the
                // increment. From an idle state the count goes 0, 1, 0 and the foreground is left
                // at once.
                if (!overwrite && cache.isCached(key)) {
                    String path = cache.getPath(key);
                    File f = new File(path);
                    if (f.exists()) {
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction(ACTION_ALREADY_IN_CACHE);
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, key);
                        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(alreadyInCacheIntent);
                        finishDownload();
                        return true;
                    }
                }
                // When downloading is not allowed, or when the key is empty or cache is null,
                // control falls to the finishDownload call at the end and the method returns
                // false.
                if (NetworkPrefs.canDownload()) {
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    File dirPath = new File(cache.getDirectory());
                    // Creates the cache directory if needed before the downloader writes to it;
                    // the result of mkdirs is ignored.
                    dirPath.mkdirs();
                    String downloadPath = cache.getDownloadPath(key);
                    // The download path is stored in the map first so EXTRA_TO_PATH reads it back from
                    // there.
                    cache.setPath(key, downloadPath);
                    Intent dlIntent = new Intent(this, FileDownloader.class);
                    dlIntent.putExtra(EXTRA_FROM_URI, key);
                    dlIntent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
                    dlIntent.putExtra(EXTRA_ACCEPT_HEADER, DOWNLOAD_ACCEPT_HEADER);
                    dlIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // The current filename tag is what FileDownloaderReceiver compares to set
                    // isCurrent.
                    dlIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                    dlIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        dlIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // skips the cache-hit check above.
                    dlIntent.putExtra(EXTRA_OVERWRITE, false);
                    // Responses with the text/html type are listed as unacceptable for the
                    // downloader.
                    ArrayList<String> mimes = new ArrayList<>();
                    mimes.add("text/html");
                    dlIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);
                    startService(dlIntent);
                    // The key is marked pending only after the downloader has been started. A
                    // repeated call with the same key then returns true early without counting it
                    // again.
                    markPending(key);
                    return true;
                }
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The result comes back as
     * DOWNLOADER_CANCELLED and is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, key);
                    cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(cancelIntent);
                }
            }
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * The accessors below fall back to defaults once cache is null after onDestroy: NONE, -1, an
     * empty item, false, or an empty path.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Safe for a null key or a null set; both give false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final int getProgress(String key) {
        if (this.cache != null) {
            return this.cache.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress, status);
        }
    }

    /**
     * Returns false when NetworkPrefs.canDownload() is false, before the cache is checked, and
     * also returns false for a key that is not cached. A cached key returns true even when its
     * path is empty and nothing is done. The file is deleted asynchronously: on success the item
     * is unpinned, set to READY and a DELETED broadcast is sent; if the file is already missing,
     * the item is only unpinned and set to READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (this.cache != null) {
            if (key != null && key.length() > 0) {
                if (!NetworkPrefs.canDownload()) {
                    return false;
                }
                if (this.cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            CacheCleaner cacheCleaner = new CacheCleaner(new CacheCleaner.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setPinned(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(key, msg);
                                    }
                                }
                            });
                            cacheCleaner.execute(path);
                        } else {
                            cache.setPinned(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                        return true;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(key, pinned);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.cache != null) {
            return this.cache.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an error with an error message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so listeners can get it back with
        // CacheStatus.valueOf.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast confirmed that the cache was saved
     */
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * DOWNLOADED is sent from both the downloader and the updater paths, so listeners can receive
     * it for keys of other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for cancelled loads and saves, and carries the filename and not a key.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

}
