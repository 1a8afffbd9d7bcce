/*
 * It ignores the query string and any Range or conditional header, and treats every method other
 * than HEAD like GET, so it always answers 200 with the whole file, or 404.
 */
package com.mivorio.dev468896.app507411;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside web hosts the app names (feed, podcast file and radio hosts, which
 * can't be reached here): serves the files under stubs/www by request path, whatever host was
 * asked. The app keeps its own addresses; a run points the JVM's http.proxyHost / http.proxyPort
 * at this server. A path with no file answers 404.
 */
public class StubWebServer {
	public static final File ROOT = new File("stubs/www");

	private final HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	/** Paths served slowly, in small pieces, so that a download can be cancelled halfway. */
	private final Map<String, Long> slowPaths = new ConcurrentHashMap<>();

	public StubWebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			File file = new File(ROOT, path);
			try {
				if (!file.isFile() || !file.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				boolean head = "HEAD".equals(exchange.getRequestMethod());
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				if (!head) {
					try (OutputStream out = exchange.getResponseBody()) {
						Long pause = slowPaths.get(path);
						for (int i = 0; i < body.length; i += 1024) {
							out.write(body, i, Math.min(1024, body.length - i));
							if (pause != null) {
								out.flush();
								Thread.sleep(pause);
							}
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "xml": return "text/xml; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "pls": return "audio/x-scpls";
			case "m3u": return "audio/x-mpegurl";
			case "mp3": return "audio/mpeg";
			case "wav": return "audio/wav";
			case "png": return "image/png";
			default: return "application/octet-stream";
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's standard proxy setting at this server. */
	public StubWebServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(getPort()));
		return this;
	}

	/** How many requests asked for this path. */
	public int hits(String path) {
		AtomicInteger n = hits.get(path);
		return n == null ? 0 : n.get();
	}

	/** Serves this path in 1 KB pieces with a pause after each. */
	public void slow(String path, long pauseMs) {
		slowPaths.put(path, pauseMs);
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
