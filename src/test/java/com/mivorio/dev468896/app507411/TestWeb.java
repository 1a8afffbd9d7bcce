package com.mivorio.dev468896.app507411;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The stub web server behind the proxy setting, and media info for the MediaPlayer stand-in. */
public final class TestWeb {
	private TestWeb() {
	}

	public static StubWebServer start() throws IOException {
		return new StubWebServer().useAsProxy();
	}

	public static void media(String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
