/*
 * getFeedId maps a context to its index in the class list, and describe maps an index back to a
 * class name. getTitle turns that name into the activity's manifest label through the package
 * manager.
 */
package com.mivorio.dev468896.app507411;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import java.util.Arrays;

/**
 * Names of the app's screens. A screen is known by its index in R.array.activity_000_classes
 * (class names relative to the package); -1 is a screen not listed there.
 */
public final class ShareTextProvider {

	private ShareTextProvider() {
	}

	/** The index of the context's own screen, -1 when not listed. */
	public static int getFeedId(Context context) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		// Compares the simple class name, so Podcast15107 matches the entry Podcast15107. The
		// first match wins, and indexOf gives -1 when nothing matches.
		return Arrays.asList(names).indexOf(context.getClass().getSimpleName());
	}

	/**
	 * The manifest label of the screen at the index; for -1, or an unknown screen, the context's
	 * own title.
	 */
	public static String getTitle(Context context, int feedId) {
		String name = describe(context, feedId);
		if (name.length() > 0) {
			try {
				// The component is the package name plus the entry, for example the package
				// followed by .Podcast15107.
				return context.getPackageManager().getActivityInfo(
						new ComponentName(context.getPackageName(), context.getPackageName() + "." + name), 0)
						.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Not a screen of this app: fall back to the context's title.
			}
		}
		// A context that is not an Activity gets an empty title.
		return (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : "";
	}

	/** The class name of the screen at the index, "" when there is none. */
	public static String describe(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		return (index >= 0 && index < names.length) ? names[index] : "";
	}
}
