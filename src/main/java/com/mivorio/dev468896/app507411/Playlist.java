/*
 * Keeps tracks in insertion order, with trackIndex pointing into them. In shuffle mode, next and
 * previous walk shuffleOrder, a permutation rebuilt whenever its length stops matching the list;
 * sequential mode walks the indexes directly. A single static Random, created lazily, is shared by
 * all instances. PlaylistBuilder fills a playlist from resource arrays without network access,
 * while PlaylistExpander does the same but downloads podcast feeds and station lists on the
 * calling thread. PlaylistLoader writes and reads the state, including modes and position, through
 * toJson and fromJson.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index, play modes and the playback state of the
 * service that plays it. Two playlists are the same playlist when their ids match.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the move; TRACK_ENDED: the current track finished playing. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistOrigin { AUTOMATIC }

	/** Track types whose entry is a remote list: an RSS podcast feed, or a .pls / .m3u station list. */
	static final String TYPE_PODCAST = "podcast";
	static final String TYPE_PLS = "pls";
	static final String TYPE_M3U = "m3u";

	/**
	 * Shared by every playlist; null until init or the first shuffle creates it.
	 */
	private static Random random;

	public String id;
	public String name;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	/** The assets folder that holds the "asset" tracks. */
	public String audioFolder;
	/** The screen that built the list, and the screen whose child screens may take it over. */
	public String className;
	public String parentClassName;
	public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	public int trackIndex = -1;
	/** Milliseconds into the current track. */
	public int trackPosition;
	/**
	 * toJson does not save this, so a loaded playlist starts Stopped.
	 */
	public AudioService.PlaybackState status = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so the builders and fromJson add to it directly. The order here is the
	 * sequential play order.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The play order in shuffle mode: a permutation of the indexes. */
	private int[] shuffleOrder;

	Playlist() {
	}

	/** Starts a new random sequence for the shuffle orders. */
	static void init() {
		// Calling it again replaces the generator for all playlists.
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		// Also false for -1, the no-track marker.
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(trackIndex);
	}

	public int getCurrentIndex() {
		return trackIndex;
	}

	public void setCurrentIndex(int index) {
		trackIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == trackIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The index of the first item that isSameItem as item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.isSameItem, not by reference.
			if (items.get(i).isSameItem(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url never matches, so the result is -1 instead of the first item that has no
			// url.
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	public boolean isSameAs(Playlist other) {
		// Two playlists with null ids are never the same, not even one instance compared with
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** Stricter than isSameAs: this very instance, not another one with the same id. */
	public boolean matches(Object other) {
		return other == this;
	}

	/**
	 * Moves to the next track in play order and returns its index. A track that ended is repeated
	 * in ONE_TRACK mode. At the end of the order the list starts again (reshuffled), except when
	 * a track ended with repeat OFF: then -1 is returned and the index stays.
	 */
	public int next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) return -1;
		// Repeating one track applies only to a natural end; a MANUAL skip in ONE_TRACK mode still
		// moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
			trackPosition = 0;
			return trackIndex;
		}
		// With no current track orderPosition is -1, so the walk starts at position 0.
		int position = orderPosition() + 1;
		if (position >= count) {
			// Only this case stops. A manual skip past the end, or an end in ALL_TRACKS mode,
			// wraps round.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return -1;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The new round doesn't start with the track just played.
				shuffle(-1);
				// Example: the old round ended on track 2 and the reshuffle gives [2,0,1].
				// Swapping first and last gives [1,0,2], so track 2 does not play twice in a row.
				// With one track the swap changes nothing.
				if (shuffleOrder[0] == trackIndex) {
					shuffleOrder[0] = shuffleOrder[count - 1];
					shuffleOrder[count - 1] = trackIndex;
				}
			}
			position = 0;
		}
		// In shuffle mode moveTo reads shuffleOrder, which orderPosition above has just built or
		// checked.
		return moveTo(position);
	}

	/** Moves to the previous track in play order; before the first it goes to the last in ALL_TRACKS mode. */
	public int previous() {
		int count = items.size();
		if (count == 0) return -1;
		int position = orderPosition() - 1;
		// Before the first track, OFF and ONE_TRACK stay on the first position in play order,
		// while ALL_TRACKS wraps to the last.
		if (position < 0) position = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
		return moveTo(position);
	}

	private int moveTo(int position) {
		// Resets the position so the new track starts at 0 ms.
		trackIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder[position] : position;
		trackPosition = 0;
		return trackIndex;
	}

	/** The current track's place in play order, -1 for none. */
	private int orderPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return isValidIndex(trackIndex) ? trackIndex : -1;
		// An order that is missing, or left over from a list of a different size, is rebuilt with
		// the current track first, so position 0 is the track now playing.
		if (shuffleOrder == null || shuffleOrder.length != items.size()) shuffle(trackIndex);
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == trackIndex) return i;
		}
		return -1;
	}

	/** A new random order; a valid first index is put first, so the tracks after it are all the others. */
	private void shuffle(int first) {
		if (random == null) init();
		int count = items.size();
		shuffleOrder = new int[count];
		for (int i = 0; i < count; i++) shuffleOrder[i] = i;
		// Fisher–Yates: each slot i swaps with a random j in 0..i, which gives every permutation
		// the same chance.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = shuffleOrder[i];
			shuffleOrder[i] = shuffleOrder[j];
			shuffleOrder[j] = t;
		}
		// Moves first to slot 0 by swapping it with whatever was there. An invalid first, such as
		// -1, skips the loop and keeps the order as shuffled.
		for (int i = 0; i < count && isValidIndex(first); i++) {
			if (shuffleOrder[i] == first) {
				shuffleOrder[i] = shuffleOrder[0];
				shuffleOrder[0] = first;
			}
		}
	}

	static boolean isListType(String type) {
		// Trimming lets the resource arrays carry spaces around the type name.
		String t = type.trim();
		return TYPE_PODCAST.equals(t) || TYPE_PLS.equals(t) || TYPE_M3U.equals(t);
	}

	/** True when the arrays hold an entry whose type names a remote list with an address. */
	static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Pairs are read up to the length of the shorter array. An entry with a list type but a
		// blank address does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isListType(types[i]) && files[i].trim().length() > 0) return true;
		}
		return false;
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put drops a key whose value is null; fromJson turns the missing key back into
		// null through optString's fallback.
		json.put("id", playlist.id).put("name", playlist.name).put("author", playlist.author)
				.put("imageUrl", playlist.imageUrl).put("description", playlist.description)
				.put("link", playlist.link).put("audioFolder", playlist.audioFolder)
				.put("className", playlist.className).put("parentClassName", playlist.parentClassName)
				.put("origin", playlist.origin.name()).put("shuffleMode", playlist.shuffleMode.name())
				.put("repeatMode", playlist.repeatMode.name()).put("trackIndex", playlist.trackIndex)
				.put("trackPosition", playlist.trackPosition);
		JSONArray array = new JSONArray();
		for (AudioItem item : playlist.items) {
			array.put(new JSONObject().put("url", item.url).put("title", item.title)
					.put("description", item.description).put("pubDate", item.pubDate)
					.put("duration", item.duration).put("artist", item.artist).put("album", item.album)
					.put("year", item.year).put("source", item.source.name()));
		}
		return json.put("items", array);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.author = json.optString("author", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.description = json.optString("description", null);
		playlist.link = json.optString("link", null);
		playlist.audioFolder = json.optString("audioFolder", null);
		playlist.className = json.optString("className", null);
		playlist.parentClassName = json.optString("parentClassName", null);
		// getString throws JSONException for a missing key, and valueOf throws
		// IllegalArgumentException for an unknown name; PlaylistLoader.load catches both. Renaming
		// an enum constant therefore makes files saved earlier fail to load.
		playlist.origin = PlaylistOrigin.valueOf(json.getString("origin"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// Taken as stored. If it is out of range, isValidIndex still makes getCurrentItem return
		// null.
		playlist.trackIndex = json.getInt("trackIndex");
		playlist.trackPosition = json.getInt("trackPosition");
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// Only url and source are required per item; the other fields fall back to null or 0.
			AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
					o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
			item.pubDate = o.optString("pubDate", null);
			item.duration = o.optInt("duration");
			item.artist = o.optString("artist", null);
			item.album = o.optString("album", null);
			item.year = o.optString("year", null);
			playlist.items.add(item);
		}
		return playlist;
	}

	/** Builds a playlist straight from the resource arrays, without fetching anything. */
	public static class PlaylistBuilder {
		public String id;
		/** Becomes the playlist's audioFolder. */
		public String path;
		public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final String className;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			// The context's runtime class name becomes both className and parentClassName of each
			// built playlist.
			className = context.getClass().getName();
		}

		/** Adds one track per entry; list entries (podcast, pls, m3u) are left to PlaylistExpander. */
		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			// The four arrays are indexed together, so titles, descriptions and types must be at
			// least as long as files.
			for (int i = 0; i < files.length; i++) {
				if (!isListType(types[i])) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
				}
			}
			return this;
		}

		/**
		 * Each call makes a new playlist with its own list of the collected items; trackIndex
		 * stays -1.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.audioFolder = path;
			playlist.origin = origin;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			playlist.parentClassName = className;
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files directory. load checks the
	 * file and reads it; a file that is not a playlist leaves the loader FAILED without an
	 * exception. Setting state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

		/**
		 * volatile so that a CANCELLED written on another thread is seen by the read loop in load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's modification time, read by load. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		private void finish(LoaderState newState) {
			// Only a running load or save may finish, so a cancel that arrived meanwhile is never
			// overwritten by COMPLETED or FAILED.
			if (state == LoaderState.RUNNING) state = newState;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before it starts does nothing and keeps its state.
			if (isCancelled()) return;
			state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			StringBuilder text = new StringBuilder();
			try {
				Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
				try {
					lastModified = file.lastModified();
					// Reads in 4096-char chunks and checks for a cancel between chunks, so a
					// cancel stops reading after at most one more chunk.
					char[] buffer = new char[4096];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) text.append(buffer, 0, count);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// The state turns FAILED before the exception reaches the caller, including the
				// FileNotFoundException for a missing file.
				finish(LoaderState.FAILED);
				throw e;
			}
			// A cancel during reading leaves the state CANCELLED and the playlist unchanged.
			if (isCancelled()) return;
			try {
				playlist = fromJson(new JSONObject(text.toString()));
				finish(LoaderState.COMPLETED);
			} catch (JSONException | IllegalArgumentException e) {
				// A file that is not valid JSON, lacks a required key or names an unknown enum
				// constant ends here, without an exception.
				finish(LoaderState.FAILED);
			}
		}

		/** The playlist that load read, or the one given to save. */
		public Playlist getPlaylist(Context context) {
			// Null before a successful load; context is not used.
			return playlist;
		}

		/** Writes to a temporary file first, so a failed write leaves the old file whole. */
		public void save(Context context, String filename) throws IOException {
			// Unlike load, save does not check for an earlier cancel and always moves to RUNNING
			// first.
			state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			// The temporary file sits next to the target, for example list.json.tmp, so the rename
			// stays within one directory.
			File temp = new File(file.getPath() + ".tmp");
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
				try {
					out.write(toJson(playlist).toString());
				} finally {
					out.close();
				}
				// renameTo reports failure by returning false, which is turned into an IOException
				// here.
				if (!temp.renameTo(file)) throw new IOException("Can't replace " + file);
				finish(LoaderState.COMPLETED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				// A JSON error is rethrown as an IOException, so callers handle a single exception
				// type.
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}
	}

	/**
	 * Turns the resource arrays into tracks. A podcast entry is replaced by the episodes of its RSS
	 * feed (the channel's title, author, image, description and link become the playlist's), a
	 * pls or m3u entry by the streams of its station list. An entry that can't be fetched is
	 * left out; build gives null when cancelled or when no track is left.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		public String audioFolder;
		public String className;
		public String parentClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int trackIndex = -1;
		public int trackPosition;
		/**
		 * Reuses the loader's states; only build sets FAILED, when no track was collected.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * The download in progress, kept so cancel can disconnect it from another thread; null
		 * between downloads.
		 */
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** May be called from another thread; it also breaks off a download in progress. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			// Reads the field once into c, so the null check and the disconnect use the same value
			// even if open or a finally block changes the field meanwhile.
			if (c != null) c.disconnect();
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			// Entries are handled in order, so a feed's episodes or a list's streams land where
			// its entry stood in the arrays.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String type = types[i].trim();
				try {
					if (TYPE_PODCAST.equals(type)) {
						readFeed(files[i]);
					} else if (TYPE_PLS.equals(type) || TYPE_M3U.equals(type)) {
						readStationList(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(type)));
					}
				} catch (IOException | XmlPullParserException e) {
					// A failed entry is only logged; the rest of the arrays are still processed.
					e.printStackTrace();
				}
			}
			return this;
		}

		public Playlist build() {
			if (isCancelled()) return null;
			// An empty result marks the expander FAILED and returns null, like the cancelled case.
			state = items.isEmpty() ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.COMPLETED;
			if (items.isEmpty()) return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.link = link;
			playlist.audioFolder = audioFolder;
			playlist.className = className;
			playlist.parentClassName = parentClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// A saved position carries over only when the index fits the new list; otherwise the
			// playlist starts with no current track.
			if (playlist.isValidIndex(trackIndex)) {
				playlist.trackIndex = trackIndex;
				playlist.trackPosition = trackPosition;
			}
			return playlist;
		}

		private HttpURLConnection open(String address) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			// Stored before the request is made, so a cancel during connecting or while waiting
			// for the response can reach it.
			connection = c;
			// Sets 15 s for connecting and for each read; a timeout surfaces as an IOException.
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			// Any code other than 200, including other 2xx codes, makes the entry fail.
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				c.disconnect();
				connection = null;
				throw new IOException("HTTP " + code + " for " + address);
			}
			return c;
		}

		private void readFeed(String address) throws IOException, XmlPullParserException {
			HttpURLConnection c = open(address);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Namespace processing makes getName return local names, so itunes:duration,
				// itunes:author and itunes:image match duration, author and image.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(c.getInputStream(), null);
				AudioItem item = null;
				// The loop also stops on a cancel; the episodes already read stay in items.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						// An item is appended when it closes, and only if an enclosure gave it a
						// url; an episode without one is skipped.
						if (item.url != null) items.add(item);
						item = null;
					}
					if (event != XmlPullParser.START_TAG) continue;
					String tag = parser.getName();
					// Depth counts from the root: rss is 1, channel 2, item and the channel's own
					// fields 3, and an item's fields 4.
					int depth = parser.getDepth();
					if ("item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
					} else if (item != null && depth == 4) {
						// getAttributeValue with a null namespace reads a plain, unprefixed
						// attribute.
						if ("enclosure".equals(tag)) item.url = parser.getAttributeValue(null, "url");
						else if ("title".equals(tag)) item.title = parser.nextText().trim();
						else if ("description".equals(tag)) item.description = parser.nextText().trim();
						else if ("pubDate".equals(tag)) item.pubDate = parser.nextText().trim();
						else if ("duration".equals(tag)) item.duration = parseDuration(parser.nextText());
						else if ("author".equals(tag)) item.artist = parser.nextText().trim();
					} else if (item == null && depth == 3) {
						// Channel fields overwrite the expander's, including the name passed to
						// the constructor. With several podcast entries, the last feed's values
						// win.
						if ("title".equals(tag)) name = parser.nextText().trim();
						else if ("description".equals(tag)) description = parser.nextText().trim();
						else if ("link".equals(tag)) link = parser.nextText().trim();
						else if ("author".equals(tag)) author = parser.nextText().trim();
						else if ("image".equals(tag) && parser.getAttributeValue(null, "href") != null) imageUrl = parser.getAttributeValue(null, "href");
					}
				}
			} finally {
				// Always closes the connection and clears the field, so a later cancel does not
				// reach a finished download.
				c.disconnect();
				connection = null;
			}
		}

		/** "3723", "62:03" or "1:02:03" in seconds; 0 when not a number. */
		static int parseDuration(String text) {
			// Each part shifts the total by 60: "1:02:03" is ((1×60)+2)×60+3 = 3723, and "62:03"
			// is 62×60+3, also 3723.
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				// Any non-numeric part, including empty text, gives 0. A leading minus is parsed,
				// so "-1" gives -1.
				return 0;
			}
			return seconds;
		}

		/** A .pls list (File1=, Title1=, Length1=) or an .m3u list (#EXTINF:length,title then the address). */
		private void readStationList(String address, String title, String description) throws IOException {
			HttpURLConnection c = open(address);
			// Streams are collected here and added only after the whole list is read, so a failed
			// download adds none of them.
			List<AudioItem> streams = new ArrayList<AudioItem>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				// Sorted by entry number, so File2 comes before File10 whatever the line order.
				TreeMap<Integer, AudioItem> entries = new TreeMap<Integer, AudioItem>();
				boolean pls = false;
				String extTitle = null;
				int extLength = 0;
				String line;
				// A cancel stops reading; the streams found so far are still added.
				while ((line = in.readLine()) != null && !isCancelled()) {
					line = line.trim();
					int equals = line.indexOf('=');
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls && equals > 0) {
						String key = line.substring(0, equals).toLowerCase();
						String value = line.substring(equals + 1).trim();
						// Strips the key prefix: "file3" gives "3", while keys such as
						// "numberofentries" stay whole and are skipped by the next check.
						String number = key.replaceAll("^(file|title|length)", "");
						if (number.length() == key.length() || !number.matches("\\d+")) continue;
						Integer n = Integer.valueOf(number);
						AudioItem entry = entries.get(n);
						// The entry number links FileN, TitleN and LengthN into one entry, which
						// starts with the resource title and description.
						if (entry == null) entries.put(n, entry = new AudioItem(null, title, description, AudioItem.Source.STREAM));
						// A non-empty TitleN replaces the resource title, and a LengthN of -1 is
						// clamped to 0.
						if (key.startsWith("file")) entry.url = value;
						else if (key.startsWith("title") && value.length() > 0) entry.title = value;
						else if (key.startsWith("length")) entry.duration = Math.max(0, parseDuration(value));
					} else if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:" is 8 characters, so "#EXTINF:-1,Radio" gives length -1
						// (clamped to 0 later) and the title "Radio".
						extLength = parseDuration(line.substring(8, comma > 0 ? comma : line.length()));
						extTitle = comma > 0 ? line.substring(comma + 1).trim() : "";
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// Any other non-comment line outside a pls file is a stream address. It
						// takes the last EXTINF title if one was given, else the resource title.
						AudioItem entry = new AudioItem(line, extTitle != null && extTitle.length() > 0 ? extTitle : title, description, AudioItem.Source.STREAM);
						entry.duration = Math.max(0, extLength);
						streams.add(entry);
						// Cleared so that EXTINF data applies only to the next address.
						extTitle = null;
						extLength = 0;
					}
				}
				// pls entries follow any address-line streams; an entry with no FileN is dropped.
				for (AudioItem entry : entries.values()) {
					if (entry.url != null) streams.add(entry);
				}
			} finally {
				c.disconnect();
				connection = null;
			}
			items.addAll(streams);
		}
	}
}
