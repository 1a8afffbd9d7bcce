/*
 * The single place where the app starts activities; each launch goes through Context.startActivity
 * with the intent as given.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.Intent;

/**
 * Starts screens.
 */
public final class IntentLauncher {

	private IntentLauncher() {
	}

	/** Throws ActivityNotFoundException when nothing handles the intent. */
	public static void launch(Context context, Intent intent) {
		// No flags are added, so the intent must carry whatever the context requires to start an
		// activity.
		context.startActivity(intent);
	}
}
