/*
 * Opens the address with MediaMetadataRetriever, hands it to MediaMetadata.read and reports the
 * result, checking isCancelled before each callback.
 */
package com.mivorio.dev468896.app507411;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. The listener is called on the worker thread, unless the
 * task was cancelled.
 */
public class MetadataLoader extends AsyncTask<String, Void, Void> implements CacheTaskHandle {
	private final MetadataListener listener;

	public MetadataLoader(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that takes a network address
			retriever.setDataSource(params[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// read never runs on this path, so the retriever is released here.
			MediaMetadata.release(retriever);
			if (!isCancelled()) listener.onMetadataLoadFailed();
			return null;
		}
		// read releases the retriever itself.
		MediaMetadata data = MediaMetadata.read(retriever);
		if (!isCancelled()) listener.onMetadataLoaded(data);
		return null;
	}
}
