/*
 * Handles each load request on the IntentService worker: a fresh AudioCacheMap reads the named
 * private file, and a completed load is registered with AudioCacheService before a local broadcast
 * announces the outcome. The broadcast's action is the BROADCAST prefix plus the result word.
 * onDestroy cancels a load still running through the shared task field.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file into a new map on a worker thread, registers it with AudioCacheService
 * under the file's name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The request extras
 * (FILENAME, MERGE_AND_DELETE) are copied into the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev468896.app507411.AudioCacheLoader.broadcast.";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile CancelableOperation task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FILENAME");
        // The default covers both a missing or empty file name and any IOException other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap audioCacheMap = new AudioCacheMap();
            // A new signal for each request, so a cancel never carries over to the next intent.
            task = new CancelSignal();
            try {
                audioCacheMap.load(this, fileName, task);
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before the broadcast, so the service finds the map by its name.
                    AudioCacheService.registerCache(fileName, audioCacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        Intent resultIntent = new Intent(BROADCAST + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's own extras, so receivers can tell which file and which merge choice
        // the result belongs to.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, because the worker may set the field to null between the check
        // and the cancel.
        CancelableOperation running = task;
        if (running != null) {
            // Makes load return early, so the request in progress ends as CANCELLED.
            running.cancel();
        }
        super.onDestroy();
    }
}
