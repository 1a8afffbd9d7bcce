/*
 * Single-method callback that receives a key and the CacheStatus it moved to.
 */
package com.mivorio.dev468896.app507411;

/**
 * Told by an AudioCacheMap whenever the status of one of its keys changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
