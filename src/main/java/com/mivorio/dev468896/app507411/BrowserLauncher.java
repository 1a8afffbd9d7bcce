/*
 * Wraps a URL string in an ACTION_VIEW intent and passes it to IntentLauncher, so whichever
 * installed app handles the address opens it.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web addresses outside the app.
 */
public final class BrowserLauncher {

	private BrowserLauncher() {
	}

	/** Throws ActivityNotFoundException when no browser is installed. */
	public static void openUrl(Context context, String url) {
		IntentLauncher.launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
