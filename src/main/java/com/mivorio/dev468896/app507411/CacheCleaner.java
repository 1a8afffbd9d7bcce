/*
 * Runs File.delete for one path in doInBackground and hands the outcome to an optional callback in
 * onPostExecute.
 */
package com.mivorio.dev468896.app507411;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports on the main thread whether it is gone.
 */
public class CacheCleaner extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public CacheCleaner(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path passed to execute is used.
        File file = new File(paths[0]);
        // A file that was already missing also counts as success: delete fails, exists is false,
        // so the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
