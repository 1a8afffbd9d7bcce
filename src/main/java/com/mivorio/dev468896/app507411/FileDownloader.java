/*
 * Queues download and cancel requests in an IntentService. onStartCommand runs on the main thread:
 * it records each CANCEL's time per address and stops a matching running download. Every intent,
 * cancels included, then reaches onHandleIntent on the single worker in arrival order. There a
 * download compares its own TIMESTAMP with the recorded cancel, streams the body through fetch
 * into a .part file, renames it into place and broadcasts the outcome locally. runningKey, task
 * and cancelTimes are the state both threads share.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on a worker thread, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras copied in. The
 * file is written beside TO_PATH and renamed when complete, so TO_PATH only ever holds a whole
 * file. CANCEL is applied in onStartCommand on the main thread: it stops the running download of
 * its address and any queued one requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra name, both in requests and in the broadcasts that copy them.
     */
    private static final String EXTRA = "com.mivorio.dev468896.app507411.extra.";
    private static final String ACTION_CANCEL = "com.mivorio.dev468896.app507411.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev468896.app507411.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Time of the last CANCEL per address, until a download or the CANCEL request itself takes it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Address and signal of the download that onHandleIntent is running, null between downloads;
     * volatile because onStartCommand and onDestroy read them on the main thread.
     */
    private volatile String runningKey;
    private volatile CancelableOperation task;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // A CANCEL without TIMESTAMP counts from now, so it reaches every download
                // requested before it arrived.
                cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                CancelableOperation running = task;
                // A download of another address is left running; queued downloads of this address
                // see the recorded time when their turn comes.
                if (running != null && key.equals(runningKey)) {
                    running.cancel();
                }
            }
        }
        // Also called for CANCEL, so the cancel is queued and onHandleIntent can answer for one
        // that no download took.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // Requests without an address are dropped with no broadcast.
        if (key == null || key.length() <= 0) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // No download took this cancel, e.g. one left QUEUED by an earlier run: the requester
            // still learns that nothing is downloading.
            if (cancelTimes.remove(key) != null) {
                send(result("CANCELLED", intent));
            }
            return;
        }
        // A missing TIMESTAMP is 0, so any recorded cancel of this address applies to the request.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        CancelSignal signal = new CancelSignal();
        runningKey = key;
        task = signal;
        Long cancelTime = cancelTimes.get(key);
        // A cancel time of 2000 against a request stamped 1000 skips the download, while a request
        // stamped 3000 runs. The map is read after task is published, so a CANCEL landing in
        // between is caught either here or by onStartCommand.
        if (cancelTime != null && cancelTime >= timestamp) {
            signal.cancel();
        }
        String error = null;
        try {
            // Without OVERWRITE a whole file already at TO_PATH is kept as the download.
            if (!signal.isCancelled() && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists())) {
                send(result("DOWNLOADING", intent));
                // fetch returns null even when cancelled in mid-copy, so the signal is checked
                // again before renaming.
                error = fetch(intent, key, part, signal);
                if (error == null && !signal.isCancelled()) {
                    // Removes any old file first so the rename leaves only the new one at TO_PATH.
                    target.delete();
                    if (!part.renameTo(target)) {
                        error = getString(R.string.download_error_write, target.getPath());
                    }
                }
            }
        } catch (IOException e) {
            // Network and file errors become the ERROR message, falling back to the exception
            // class name when there is no message.
            error = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
        } finally {
            // Cleared before the broadcasts, so a CANCEL arriving now no longer reaches this
            // finished signal.
            runningKey = null;
            task = null;
            // Removes a partial file after a cancel or failure; after a successful rename nothing
            // is left at that path.
            part.delete();
        }
        // Read again because a CANCEL may have arrived during the download. An entry covering this
        // request is consumed here, so the queued CANCEL intent finds nothing and sends no second
        // CANCELLED.
        cancelTime = cancelTimes.get(key);
        if (cancelTime != null && cancelTime >= timestamp) {
            cancelTimes.remove(key);
        }
        // A cancel takes priority over an error, so a download cut short reports CANCELLED even if
        // the stream failed as it stopped.
        if (signal.isCancelled()) {
            send(result("CANCELLED", intent));
        } else if (error != null) {
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            send(result("DOWNLOADED", intent));
        }
    }

    /**
     * Copies the response body to part, reporting PROGRESS at most every half second and once at
     * the end. Returns an error message for a response that is not 200 or whose type is in
     * UNACCEPTABLE_MIME_TYPES, or null.
     */
    private String fetch(Intent intent, String key, File part, CancelableOperation signal) throws IOException {
        // The address itself is the URL fetched.
        HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
        try {
            // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and is
            // reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Nothing is written for a non-200 reply; part is never created.
                return getString(R.string.download_error_http, code, connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the refused list must hold lower-case types.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    return getString(R.string.download_error_type, mime);
                }
            }
            // An unknown length (-1) is sent as TOTAL_BYTES 0.
            long total = Math.max(0, connection.getContentLength());
            // Creates any missing folders on the way to TO_PATH.
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                long reported = 0;
                long lastReport = 0;
                int count;
                // The signal is polled before every read, so a cancel takes effect after at most
                // one more 16 KB chunk or read timeout.
                while (!signal.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // lastReport 0 makes the first chunk report at once, and later ones wait 500
                    // ms: chunks at t, t+200 and t+600 report at t and t+600.
                    if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL_MS) {
                        sendProgress(intent, done, total);
                        reported = done;
                        lastReport = now;
                    }
                }
                // Sends the final count when the last chunk fell inside an interval, so receivers
                // end on PROGRESS_BYTES equal to what was written; skipped after a cancel.
                if (!signal.isCancelled() && reported != done) {
                    sendProgress(intent, done, total);
                }
            } finally {
                // out closes before onHandleIntent renames part, so the file is complete on disk
                // by then.
                out.close();
                in.close();
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(result("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private static Intent result(String name, Intent request) {
        Intent resultIntent = new Intent(BROADCAST + name);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match a result to its request by FROM_URI
        // or TIMESTAMP.
        resultIntent.putExtras(request);
        return resultIntent;
    }

    private void send(Intent resultIntent) {
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        // The worker may still be in fetch when the service is destroyed; cancelling lets its read
        // loop end at the next check.
        CancelableOperation running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }
}
