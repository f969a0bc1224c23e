// Stand-in for the radio station's stream and playlist HTTP servers: a Shoutcast-style live stream
// (/live) with its /7.html status page, remote audio files and playlist files (/files/<name>).
package com.fenvanix.texasusa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves stubs/radio/ (relative to the working directory) on 127.0.0.1, port from the system
 * property radio.port (default 8931): GET /files/NAME gives that file, /live streams live.mp3 in
 * a loop (at most 60 s a connection) and /7.html reports the server's own state.
 */
public class RadioServer {
	public static final int CAPACITY = 100;
	private static final long MAX_LISTEN_MS = 60000;
	private static RadioServer running;

	private final File root = new File("stubs/radio");
	private final HttpServer server;
	private final ExecutorService threads;
	private final Set<String> clients = ConcurrentHashMap.newKeySet();
	private int listeners;
	private int peak;
	private volatile boolean online = true;
	private volatile boolean badPage;
	private volatile int bitrate = 128;
	private volatile String songTitle = "Texas Country Live";

	private RadioServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RadioServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(threads);
		server.createContext("/files/", this::file);
		server.createContext("/live", this::live);
		server.createContext("/7.html", this::status);
		server.start();
	}

	/** Starts the server, or returns the one running */
	public static synchronized RadioServer start() {
		if (running == null) {
			try {
				running = new RadioServer(Integer.getInteger("radio.port", 8931));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (RadioServer.class) {
			if (running == this) {
				running = null;
			}
		}
		server.stop(0);
		threads.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	/** Offline: /live answers 503 and /7.html reports status 0 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/** Makes /7.html a malformed page */
	public void setBadPage(boolean badPage) {
		this.badPage = badPage;
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(root, name);
		if (name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".pls") ? "audio/x-scpls"
				: name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void live(HttpExchange exchange) throws IOException {
		if (!online) {
			send(exchange, 503, "text/plain", "Stream offline".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] audio = Files.readAllBytes(new File(root, "live.mp3").toPath());
		clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		synchronized (this) {
			peak = Math.max(peak, ++listeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.getResponseHeaders().set("icy-name", "Texas USA Radio");
			// Any Icy-MetaData request header is ignored here, so no icy-metaint or in-band song
			// title is ever sent. A Shoutcast server sends them when a client asks.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// paced at the bitrate; a write fails once the client has gone
			long pause = audio.length * 8L / bitrate;
			long end = System.currentTimeMillis() + MAX_LISTEN_MS;
			while (System.currentTimeMillis() < end) {
				out.write(audio);
				out.flush();
				Thread.sleep(pause);
			}
		} catch (IOException | InterruptedException e) {
			// client disconnected or server stopped
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String body;
		synchronized (this) {
			body = badPage ? "Bad page" : listeners + "," + (online ? 1 : 0) + "," + peak + "," + CAPACITY + ","
					+ clients.size() + "," + bitrate + "," + songTitle;
		}
		send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
