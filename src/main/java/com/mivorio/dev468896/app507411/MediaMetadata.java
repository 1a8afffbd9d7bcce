/*
 * Immutable holder of four tags. read pulls them from a MediaMetadataRetriever and always releases
 * it, and release wraps the retriever's own release so MetadataLoader can also free it on its
 * failure path.
 */
package com.mivorio.dev468896.app507411;

import android.media.MediaMetadataRetriever;

/**
 * The title, artist, album and year tags of an audio file; each is null when the file lacks it.
 */
public class MediaMetadata {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	MediaMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags from a retriever whose data source is set, and releases it. Returns null
	 * when none of the tags is there.
	 */
	static MediaMetadata read(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// All four missing counts as no metadata, so callers get null rather than an object
			// full of nulls.
			if (title == null && artist == null && album == null && year == null) return null;
			return new MediaMetadata(title, artist, album, year);
		} finally {
			// In finally, so the retriever is freed even when extractMetadata throws.
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// From API 29 release may throw IOException; nothing is left to free then
		}
	}

	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getYear() { return year; }
}
