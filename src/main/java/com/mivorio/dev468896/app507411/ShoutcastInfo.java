/*
 * Immutable holder for one reading of the server's statistics. parse builds one from the status
 * text and returns null, not the shared empty instance, when the text does not fit.
 */
package com.mivorio.dev468896.app507411;

/**
 * The statistics a Shoutcast server lists on its 7.html status page.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the source is connected */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String title;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** The one instance that stands for no info */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses the body text of 7.html, "current,status,peak,max,unique,bitrate,song title" (the
	 * title may hold commas). Returns null when the text is not such a list.
	 */
	static ShoutcastInfo parse(String text) {
		// The limit of 7 keeps commas in the title: 5,1,10,100,4,128,Song, Part 2 gives six
		// numbers and the title Song, Part 2. text must not be null.
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7) return null;
		int[] values = new int[6];
		try {
			// Each number may have spaces around it, and one non-integer rejects the whole text.
			for (int i = 0; i < 6; i++) values[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
	}

	/** The song now playing, or "" */
	public String getTitle() {
		return title;
	}
}
