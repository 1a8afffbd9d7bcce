/*
 * Static helpers that derive share text and colour from the current screen.
 */
package com.mivorio.dev468896.app507411;

import android.app.Activity;
import android.content.Context;

/**
 * Texts and colours for sharing.
 */
public final class ShareHelper {

	private ShareHelper() {
	}

	/**
	 * What is shared when nothing plays: the screen's title. The accent colour is the screen's,
	 * from getAccentColor; the text is plain, so it is not applied.
	 */
	public static String getShareTitle(Context context, int accentColor) {
		// context must be an Activity; any other context makes the cast throw.
		return ((Activity) context).getTitle().toString();
	}

	/** colorAccent of the context's theme, -1 when unset. */
	public static int getAccentColor(Context context) {
		return ThemeAttributes.getColor(context, R.attr.colorAccent, -1);
	}
}
