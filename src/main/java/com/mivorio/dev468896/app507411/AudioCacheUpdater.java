/*
 * Records that one key of an audio cache map is downloaded and writes the map back, on the
 * IntentService worker thread. A SET_DOWNLOADED request needs non-empty file name, key and path
 * extras. The map is loaded from that file, and a missing file counts as an empty map. The key
 * then gets the path, is pinned and marked DOWNLOADED, and the map is saved. Each such request
 * ends in exactly one local broadcast, SAVED, CANCELLED or ERROR, carrying the request's extras.
 * Any other action or a null intent sends nothing. The volatile task field holds the signal for
 * whichever step is running, so onStartCommand (cancel action) and onDestroy can stop it from the
 * main thread. Foreground handling and the notification channel match AudioCacheSaver.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater
    extends IntentService
{
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Set separately for the load and the save steps and cleared between them; volatile because
     * the main thread reads it.
     */
    private volatile CancelableOperation task;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Sends CANCELLED with all extras of the request copied over.
     */
    private void broadcastCancelled(Intent intent)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sends ERROR the same way; onHandleIntent reaches this from several failure points.
     */
    private void broadcastError(Intent intent)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    protected void onHandleIntent(Intent intent)
    {
        // Every path that has already sent its broadcast leaves with break handle, which skips the
        // trailing broadcastError; only paths that fall out of the nested checks reach it.
        handle:
        {
            if (intent != null)
            {
                String action = intent.getAction();
                if ("com.mivorio.dev468896.app507411.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
                {
                    String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.AUDIO_CACHE_FILENAME");
                    if ((fileName != null) && (fileName.length() > 0))
                    {
                        String key = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.KEY");
                        if ((key != null) && (key.length() > 0))
                        {
                            String path = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.PATH");
                            if ((path != null) && (path.length() > 0))
                            {
                                // The map is read from the file here rather than fetched from
                                // AudioCacheService, as the saver does.
                                AudioCacheMap audioCacheMap = new AudioCacheMap();
                                // Kept here too, as onDestroy clears the field.
                                CancelableOperation task = new CancelSignal();
                                this.task = task;
                                try
                                {
                                    audioCacheMap.load(this, fileName, task);
                                    // A load cancelled in flight ends the request as CANCELLED
                                    // before any entry is changed or anything is saved.
                                    if (task.isCancelled())
                                    {
                                        broadcastCancelled(intent);
                                        // Cleared before leaving so onStartCommand and onDestroy
                                        // see no running task.
                                        this.task = null;
                                        break handle;
                                    }
                                    this.task = null;
                                }
                                catch (FileNotFoundException e)
                                {
                                    // No cache file yet: continue with an empty map
                                }
                                catch (IOException e)
                                {
                                    // Reached for read failures other than FileNotFoundException,
                                    // which Java requires to be caught first as the subclass; the
                                    // request ends with ERROR and nothing is saved.
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    this.task = null;
                                    break handle;
                                }
                                // These three updates act only on the in-memory map; they reach
                                // the file only through the save below.
                                audioCacheMap.setPath(key, path);
                                audioCacheMap.setPinned(key, true);
                                audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                                if ((fileName != null) && (fileName.length() > 0))
                                {
                                    // The save gets a fresh signal, since the load's signal was
                                    // cleared.
                                    task = new CancelSignal();
                                    this.task = task;
                                    try
                                    {
                                        audioCacheMap.save(this, fileName, task);
                                        // A save cancelled in flight reports CANCELLED instead of
                                        // SAVED.
                                        if (task.isCancelled())
                                        {
                                            broadcastCancelled(intent);
                                            break handle;
                                        }
                                        this.task = null;
                                        Intent resultIntent = new Intent();
                                        resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheUpdater.broadcast.SAVED");
                                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            resultIntent.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(resultIntent);
                                        // Success leaves the block here, so no ERROR follows the
                                        // SAVED broadcast.
                                        break handle;
                                    }
                                    catch (IOException e)
                                    {
                                        // A failed save falls out of the nested blocks to the
                                        // error broadcast below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when the file name, key or path extra is null or empty, or when the
                    // save threw.
                    broadcastError(intent);
                }
                else
                {
                    // Cancelling is handled in onStartCommand
                    if ("com.mivorio.dev468896.app507411.AudioCacheUpdater.action.CANCEL".equals(action)) {}
                }
            }
        }
        // Ends each request out of the foreground; on Android O and later, onStartCommand raises
        // it again for the next request.
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // This is the same quiet channel as in AudioCacheSaver.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Signals a load or save still running on the worker thread before the service goes away.
     */
    public void onDestroy()
    {
        if (task != null)
        {
            task.cancel();
            task = null;
        }
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // On Android O and later every non-null start, a cancel included, first puts the
            // service in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R.string.audio_notification_saving)).setContentText("").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // After cancelling, the intent still goes to the superclass below, so it is queued and
            // then ignored by onHandleIntent.
            if ((action != null) && (action.equals("com.mivorio.dev468896.app507411.AudioCacheUpdater.action.CANCEL")))
            {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
