/*
 * Subclasses implement bind for a row layout, and setText and setImage are the shared helpers.
 * setImage keeps a process-wide bitmap cache, starts one AsyncTask per missing image and uses the
 * view's tag to tell whether the row still wants the result.
 */
package com.mivorio.dev468896.app507411;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fills a list row's views from the cursor row it shows.
 */
public abstract class ItemBindingUtils {
    /**
     * LruCache counts entries by default, so at most 30 bitmaps are kept, shared by every row and
     * list.
     */
    private static final LruCache<String, Bitmap> images = new LruCache<>(30);

    public abstract void bind(View itemView, Cursor cursor);

    /**
     * Hides the view when there is no text.
     */
    protected static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the image at url (downloaded off the main thread), or hides the view when there is
     * none. A row rebound meanwhile to another url ignores the old download.
     */
    protected static void setImage(final ImageView view, final String url) {
        // The tag records which url this view wants now; downloads compare against it when they
        // finish.
        view.setTag(url);
        // Shows the cached bitmap, or clears a recycled row's old image at once.
        view.setImageBitmap(url == null ? null : images.get(url));
        view.setVisibility(url == null ? View.GONE : View.VISIBLE);
        // Nothing to fetch when there is no url or the bitmap is already cached.
        if (view.getVisibility() == View.GONE || images.get(url) != null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // A failed download caches nothing, so the next bind of that url tries again.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Cached even if the row has moved on, so a later bind of the url shows it at
                    // once.
                    images.put(url, bitmap);
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
