/*
 * Asks Environment for the external storage state on every call and caches nothing. A read-only
 * mount passes isCacheEnabled but fails canDownload, and isDownloadAllowed adds no condition of
 * its own.
 */
package com.mivorio.dev468896.app507411;

import android.os.Environment;

/**
 * Whether the audio cache can be used: its folder lives on external storage, so downloading and
 * deleting need that storage mounted writable, and playing cached files needs it readable.
 */
public final class NetworkPrefs {
    private NetworkPrefs() {
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return canDownload();
    }

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
