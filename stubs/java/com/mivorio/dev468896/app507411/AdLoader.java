// A plain stand-in for the ad service, which is not rebuilt: it leaves the ad slot empty.
package com.mivorio.dev468896.app507411;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	public static void load(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Position and suppressAdMob are ignored.
	 */
	public static void load(Activity activity, LinearLayout adLayout, AdOptions.AdPosition position, boolean suppressAdMob) {
	}

	public static void refresh() {
	}

	/** Called when a screen stops. */
	public static void c(Activity activity) {
	}
}
