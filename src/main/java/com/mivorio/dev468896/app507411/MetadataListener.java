/*
 * Callback pair for tag loading: failure when the source could not be opened, and success with a
 * MediaMetadata or null.
 */
package com.mivorio.dev468896.app507411;

/**
 * Receives the tags read by MetadataLoader or AssetInfoTask. Called on the task's worker thread.
 */
public interface MetadataListener {
	void onMetadataLoadFailed();

	/** data is null when the file carries none of the tags */
	void onMetadataLoaded(MediaMetadata data);
}
