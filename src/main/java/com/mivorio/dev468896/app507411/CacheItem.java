/*
 * Holds the mutable per-address state that an AudioCacheMap keeps, with CacheStatus tying each
 * state to the string resource its label is read from.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache status of an audio address, the saved play position,
 * whether its file is in the cache (pinned) and that file's path.
 */
public class CacheItem {
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Saved play position; it starts at 0 for a fresh item.
     */
    public int progress;
    public boolean pinned;
    /**
     * Empty rather than null when no file is cached.
     */
    public String path = "";

    /** Status of an address as shown on the status line; STOPPED and READY show blank there. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        /**
         * A string resource id, resolved on each getLabel call, so the text comes from the
         * resources of the context passed in.
         */
        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /** A fresh untracked item: status NONE, no file. */
    public static CacheItem empty() {
        // Progress 0 and not pinned come from the field defaults.
        return new CacheItem();
    }
}
