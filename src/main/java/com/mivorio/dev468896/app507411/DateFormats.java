/*
 * Parses date text by trying a UTC stamp pattern and then four RFC 822 patterns, each of which
 * must consume the whole string. Also formats the current time in the stamp pattern. Every call
 * builds its own strict, US-locale, UTC SimpleDateFormat.
 */
package com.mivorio.dev468896.app507411;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reading feed dates (RFC 822) and writing the app's own time stamps.
 */
public final class DateFormats {

	/** The stamp nowString writes: UTC, so that stamps sort as text. */
	private static final String STAMP = "yyyy-MM-dd HH:mm:ss.SSS";

	/** RFC 822 dates, with or without day name and seconds; zones as names or offsets. */
	private static final String[] RFC822 = {
			"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z"
	};

	private DateFormats() {
	}

	public static String nowString() {
		// A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
		return format(STAMP).format(new Date());
	}

	/** An RSS date or a nowString stamp; null when it is neither. */
	public static Date parse(String text) {
		Date date = parse(STAMP, text);
		// Stops at the first pattern that matches; a null keeps the search going, and no match at
		// all leaves null.
		for (int i = 0; date == null && i < RFC822.length; i++) {
			date = parse(RFC822[i], text);
		}
		return date;
	}

	/** How long ago the date is from now, as "5 min. ago" or "Mar 3". */
	public static String relative(Date date, Date now) {
		// Minute resolution, so differences are not shown in seconds.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	}

	/** The whole text must match. */
	private static Date parse(String pattern, String text) {
		ParsePosition position = new ParsePosition(0);
		Date date = format(pattern).parse(text, position);
		// parse with a ParsePosition accepts a matching prefix, so the index check rejects
		// leftovers: "1 Mar 2020 10:00 GMT extra" stops before " extra" and gives null.
		return position.getIndex() == text.length() ? date : null;
	}

	private static SimpleDateFormat format(String pattern) {
		// Locale.US fixes the English day and month names that RFC 822 uses.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// UTC applies to the stamp, which has no zone; RFC 822 text carries its own zone, which
		// parsing applies.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		format.setLenient(false);
		return format;
	}
}
