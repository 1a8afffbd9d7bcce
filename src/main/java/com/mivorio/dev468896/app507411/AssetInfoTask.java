/*
 * Opens one asset's slice of its package file in a MediaMetadataRetriever on an AsyncTask worker,
 * builds MediaMetadata from it and hands the result or a failure to the listener. The descriptor
 * is closed on every path, and once the task is cancelled the listener hears nothing.
 */
package com.mivorio.dev468896.app507411;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, and closes its descriptor. The listener
 * is called on the worker thread, unless the task was cancelled.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, Void> implements CacheTaskHandle {
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		MediaMetadata data;
		try {
			// The offset and length keep the retriever to this asset's bytes inside the larger
			// file the descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			data = MediaMetadata.read(retriever);
		} catch (RuntimeException e) {
			MediaMetadata.release(retriever);
			if (!isCancelled()) listener.onMetadataLoadFailed();
			return null;
		} finally {
			try {
				// Runs on both the failure return and the normal path, so the descriptor never
				// outlives the task.
				descriptor.close();
			} catch (IOException e) {
				// The tags are read already
			}
		}
		if (!isCancelled()) listener.onMetadataLoaded(data);
		return null;
	}
}
