/*
 * doInBackground resolves the status page address from the stream address. fetch downloads roughly
 * the first 64 KB of the page as UTF-8, strips the HTML and hands the text to ShoutcastInfo.parse.
 * The listener hears success or failure on the worker thread.
 */
package com.mivorio.dev468896.app507411;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page of the Shoutcast server behind a stream address and parses it
 * into a ShoutcastInfo. The listener is called on the worker thread, unless the task was
 * cancelled.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, Void> implements CacheTaskHandle {
	public interface Listener {
		/** The page could not be fetched or is not a status list */
		void onFetchFailed();
		void onFetchSucceeded(ShoutcastInfo info);
	}

	private final Listener listener;

	public MetadataFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		ShoutcastInfo info;
		try {
			// The status page sits at the root of the stream's host and port
			info = fetch(new URL(new URL(params[0]), "/7.html"));
		} catch (IOException e) {
			// A malformed address is a MalformedURLException, an IOException, so it ends in
			// onFetchFailed like a network error.
			info = null;
		}
		// After a cancel, neither callback runs.
		if (!isCancelled()) {
			// A null info, from a non-200 reply or from parse, is reported as a failure.
			if (info != null) listener.onFetchSucceeded(info);
			else listener.onFetchFailed();
		}
		return null;
	}

	/**
	 * Suppresses the deprecation warning for the one-argument Html.fromHtml.
	 */
	@SuppressWarnings("deprecation")
	private static ShoutcastInfo fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast serves the page only to browsers; anything else gets the audio stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The size check follows each read: once 65536 bytes are held, the chunk just read is
			// dropped, so at most 65535 + 4096 bytes are kept.
			for (int n; (n = in.read(buffer)) != -1 && out.size() < 65536; ) out.write(buffer, 0, n);
			in.close();
			// fromHtml drops the tags and decodes entities in the song title
			return ShoutcastInfo.parse(Html.fromHtml(out.toString("UTF-8")).toString());
		} finally {
			connection.disconnect();
		}
	}
}
