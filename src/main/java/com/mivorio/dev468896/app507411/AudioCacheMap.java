/*
 * Holds one CacheItem per audio address in a concurrent map and gives null-tolerant getters and
 * setters that create items on first write. mergeFrom folds a newer map into this one and may
 * delete a replaced cached file in the background. load and save use the same binary format: an
 * entry count, then key, status name, progress, pinned flag and path for each entry. save writes
 * through a temporary file, and load commits entries only after the whole file has been read.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by audio address. Status changes are reported to
 * statusListener; a cached file the map deletes itself is reported to deleteListener. The map is
 * read and written by the service threads at once, so the entries sit in a concurrent map.
 */
public class AudioCacheMap {
    /** Stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Told, through a CacheCleaner callback, whether deleting a replaced cached file worked.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Package-private and settable after construction; either may stay null, in which case nothing
     * is told.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    /**
     * ConcurrentHashMap takes no null keys, which is why find and obtain check the key first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The app's external cache folder for audio. */
    public String getDirectory() {
        // Gives <external storage>/Android/data/<this package>/cache/audio.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Where the download of key goes: its last path segment, made safe, after a hash of the whole
     * address, e.g. "http://h/a/ep 1.mp3?x=1" gives ".../audio/1f2e3d4c_ep_1.mp3".
     */
    public String getDownloadPath(String key) {
        // The query and fragment are cut off before the last segment is taken, and every character
        // outside letters, digits, dot, underscore and hyphen becomes an underscore.
        String name = AudioCacheService.fileName(key.replaceFirst("[?#].*", ""))
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole address, query included, so two addresses ending in the same
        // file name get different paths; a negative hash gives eight hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    private CacheItem find(String key) {
        return (key == null) ? null : items.get(key);
    }

    /** The item of key, created when missing; null for an empty key. */
    private CacheItem obtain(String key) {
        // An empty key never gets an item, so every setter silently ignores it.
        if (key == null || key.length() <= 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return find(key) != null;
    }

    /** True when the file of key is in the cache. */
    public boolean isCached(String key) {
        CacheItem item = find(key);
        // Being cached depends only on the pinned flag, not on the status.
        return item != null && item.pinned;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = find(key);
        // Unknown keys get an empty item instead of null.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Tells statusListener only when the status really changes. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        // Setting the same status again tells nobody.
        if (item != null && item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public int getProgress(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.progress : 0;
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is stored first, so a listener reacting to the status change already sees the
        // new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem item = obtain(key);
        if (item != null) {
            // Pinning leaves the path alone; setPath sets it on its own.
            item.pinned = pinned;
        }
    }

    public String getPath(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.path : "";
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.path = path;
        }
    }

    /**
     * Takes in the entries of other, which are newer than this map's: its status wins unless NONE,
     * its progress unless 0, and its file when pinned. A different file this map had pinned for the
     * same key is then deleted, and the outcome goes to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem from = entry.getValue();
            CacheItem item = items.get(key);
            if (item == null) {
                // A key new to this map takes other's item object itself, so both maps then share
                // it.
                items.put(key, from);
                continue;
            }
            if (from.status != CacheItem.CacheStatus.NONE) {
                item.status = from.status;
            }
            if (from.progress > 0) {
                item.progress = from.progress;
            }
            if (from.pinned) {
                // E.g. this map pinned at /a and other pinned at /b: /a is deleted in the
                // background and the item ends pinned at /b; the same path on both deletes
                // nothing.
                if (item.pinned && !item.path.equals(from.path)) {
                    final String oldPath = item.path;
                    new CacheCleaner(new CacheCleaner.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (deleteListener != null) {
                                deleteListener.onDelete(key, oldPath, success);
                            }
                        }
                    }).execute(oldPath);
                }
                item.pinned = true;
                item.path = from.path;
            } else if (!item.pinned && from.path.length() > 0) {
                item.path = from.path;
            }
        }
    }

    /**
     * Adds the entries of the app's private file filename. A missing file throws
     * FileNotFoundException; a cancel leaves the map unchanged.
     */
    public void load(Context context, String filename, CancelableOperation task) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            Map<String, CacheItem> loaded = new HashMap<>();
            // The fields are read in the order save writes them; changing one side breaks files
            // written by the other.
            for (int count = in.readInt(); count > 0; count--) {
                // Returning here skips putAll, so a cancelled load adds nothing.
                if (task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name becomes an IOException, so the whole load fails
                    // instead of storing a broken entry.
                    throw new IOException("Bad cache status in " + filename, e);
                }
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
                item.path = in.readUTF();
                loaded.put(key, item);
            }
            // Entries read from the file replace those already held for the same keys.
            items.putAll(loaded);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to a temporary file that then replaces filename, so a cancelled or failed
     * save leaves the old file whole.
     */
    public void save(Context context, String filename, CancelableOperation task) throws IOException {
        String tmpName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tmpName, Context.MODE_PRIVATE)));
        try {
            // A snapshot, so the count written matches the entries written even while other
            // threads change the map.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (task.isCancelled()) {
                    // A cancel leaves the temporary file short, but it is deleted below before it
                    // can replace anything.
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // The status is stored by its enum name, so renaming a constant makes older files
                // fail to load.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.path);
            }
        } finally {
            out.close();
        }
        File tmp = context.getFileStreamPath(tmpName);
        if (task.isCancelled()) {
            tmp.delete();
        } else if (!tmp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
