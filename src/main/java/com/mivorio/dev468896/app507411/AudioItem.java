/*
 * Carries one track's address and tags, and its Source decides how it is handled: only REMOTE
 * tracks are downloadable and cacheable, ASSET and LOCAL play straight from the device, and STREAM
 * counts as remote but is never downloaded. Items pass between components as Parcelables.
 */
package com.mivorio.dev468896.app507411;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The url is an address (remote, stream), an asset name relative to the
 * playlist's audioFolder (asset) or a file path (local).
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from; named by the track-types array ("asset", "local", "remote", "stream"). */
	public enum Source {
		ASSET, LOCAL, REMOTE, STREAM;

		/** A live stream: it has no end and can't be downloaded. */
		public boolean isStream() {
			return this == STREAM;
		}

		static Source fromType(String type) {
			// Trims and upper-cases, so " Remote " gives REMOTE; an unknown name throws
			// IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String url;
	public String title;
	public String description;
	public String pubDate;
	/** In seconds; 0 when unknown. */
	public int duration;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that is the same as no real track. */
	public static AudioItem empty() {
		// An empty url and title, so it is never the same item as a real track.
		return new AudioItem("", "", null, Source.REMOTE);
	}

	/** Same address and same title. */
	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals treats two null values as equal.
		return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isLocal() {
		return source == Source.LOCAL;
	}

	/** Fetched over the network: a remote file or a stream. */
	public boolean isRemote() {
		// Streams count as remote here, although isDownloadable and isCacheable reject them.
		return source == Source.REMOTE || source == Source.STREAM;
	}

	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	public boolean isStreamOnly() {
		return source == Source.STREAM;
	}

	/** Plays at once from the device, without the network or the cache. */
	public boolean isPlayable() {
		return source == Source.ASSET || source == Source.LOCAL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel, field for field.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(pubDate);
		dest.writeInt(duration);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The source is left null here and filled in from its enum name at the end of the
			// read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
