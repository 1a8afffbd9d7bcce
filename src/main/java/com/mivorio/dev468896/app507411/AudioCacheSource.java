/*
 * Lets callers read cache status and progress by audio address.
 */
package com.mivorio.dev468896.app507411;

/**
 * Read access to the cache status and saved play position of an audio address.
 */
public interface AudioCacheSource {
    CacheItem.CacheStatus getStatus(String key);

    int getProgress(String key);
}
