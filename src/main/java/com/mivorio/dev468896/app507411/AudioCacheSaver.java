/*
 * Saves an audio cache map, looked up by the file name extra, on the IntentService worker thread,
 * and reports the outcome as a local broadcast (CANCELLED, SAVED or ERROR) carrying the request's
 * extras. onCreate sets up the broadcast manager and, on Android O and later, the notification
 * channel. onStartCommand runs on the main thread before each request is queued; it raises the
 * service to the foreground and handles the cancel action. The volatile task field links the
 * threads: onHandleIntent sets it, while onStartCommand and onDestroy cancel it.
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

import java.io.IOException;

public class AudioCacheSaver
    extends IntentService
{
    /**
     * The channel id and notification id resource are the same values AudioCacheUpdater uses.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Volatile because the worker thread writes it while the main thread reads and cancels it; it
     * is null until the first save and after onDestroy.
     */
    private volatile CancelableOperation task;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev468896.app507411.extra.FILENAME");
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        boolean broadcastSent = false;
        // A save runs only when the map was found and the file name is non-empty.
        if ((audioCacheMap != null) && (fileName != null) && (fileName.length() > 0))
        {
            // Each request gets a new signal, which onStartCommand and onDestroy can cancel from
            // the main thread while save runs here. It is kept here too, as onDestroy clears the
            // field.
            CancelableOperation task = new CancelSignal();
            this.task = task;
            try
            {
                audioCacheMap.save(this, fileName, task);
                Intent resultIntent = new Intent();
                // A save that returns normally with its signal cancelled is reported as CANCELLED;
                // only an IOException counts as failure.
                if (task.isCancelled()) {
                    resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.CANCELLED");
                } else {
                    resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.SAVED");
                }
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // All request extras, file name included, are copied, so listeners get back the
                // keys they sent.
                if (intent != null) {
                    resultIntent.putExtras(intent.getExtras());
                }
                this.broadcastManager.sendBroadcast(resultIntent);
                // Set only after the broadcast goes out, so an IOException from save leaves it
                // false.
                broadcastSent = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Missing cache map, empty file name or a failed save all end up here
        if (!broadcastSent)
        {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.mivorio.dev468896.app507411.AudioCacheSaver.broadcast.ERROR");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                resultIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(resultIntent);
        }
        // Each handled request leaves the foreground; on Android O and later the next
        // onStartCommand raises it again.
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
        // Channels exist only from Android O; creating one whose id already exists does not reset
        // its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A quiet channel, hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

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
            // The intent is still passed to the superclass below, so it is queued for
            // onHandleIntent like any other.
            if ((action != null) && (action.equals("com.mivorio.dev468896.app507411.AudioCacheSaver.action.CANCEL")))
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
