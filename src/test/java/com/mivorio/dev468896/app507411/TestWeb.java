/*
 * Helpers shared by the Robolectric tests: start a StubWebServer that the JVM's HTTP proxy setting
 * points at, register a duration for a media URL with ShadowMediaPlayer, and record local
 * broadcasts of one action.
 */
package com.mivorio.dev468896.app507411;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The stub web server behind the proxy setting, and media info for the MediaPlayer stand-in. */
public final class TestWeb {
	private TestWeb() {
	}

	public static StubWebServer start() throws IOException {
		// The caller owns the server and must stop it; stop also clears the proxy properties.
		return new StubWebServer().useAsProxy();
	}

	public static void media(String url, int durationMs) {
		// Keyed by the DataSource made from this exact URL; the second MediaInfo argument is the
		// preparation delay, 0 here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Collects the local broadcasts of this action. */
	public static List<Intent> listen(String action) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(action);
		// An intent filter rejects an intent carrying a category it doesn't list, so DEFAULT is
		// added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver stays registered for the rest of the run; the list grows only when
				// LocalBroadcastManager delivers, which for sendBroadcast happens as the main
				// looper runs.
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
