/*
 * Formatting helpers that build clock-style strings from millisecond or second counts. Byte counts
 * become short localised sizes that are filled into a format string the caller supplies.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and byte counts.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour: 65000 gives "1:05". */
	public static String formatTime(int millis) {
		// Integer division drops the sub-second part, so 999 gives "0:00".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 only in the hour form: 3725000 ms is 3725 s, giving hours 1, minutes
		// 62 % 60 = 2 and "1:02:05". Locale.US keeps the digits ASCII whatever the device locale
		// is.
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** A duration in seconds, as formatTime shows it. */
	public static String formatDuration(int seconds) {
		return formatTime(seconds * 1000);
	}

	/** Fills "x of y" into the format (%1$s, %2$s) with byte sizes such as "1.2 MB". */
	public static String formatProgressText(Context context, long progressBytes, long totalBytes, String format) {
		// The format must take two string arguments, and it is applied with the default locale.
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills the byte size into the format (%1$s). */
	public static String formatBytesText(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Byte counts in KB, to fit a ProgressBar's int range. */
	public static int scaleBytes(long bytes) {
		// Division truncates toward zero, so 1536 gives 1 and 1023 gives 0. Progress and maximum
		// must both pass through this method to stay in proportion.
		return (int) (bytes / 1024);
	}
}
