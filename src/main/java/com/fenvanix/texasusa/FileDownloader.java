/*
 * Handles each queued download on the worker. It checks the key and target path, drops a request
 * whose CANCEL is pending, and treats an existing target as already downloaded unless OVERWRITE is
 * set. Otherwise it streams the HTTP body into a .part file beside the target and broadcasts
 * DOWNLOADING, then throttled PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. The part file
 * replaces the target only once the body is complete. The key is the source URI itself, so a
 * CANCEL that carries the same FROM_URI stops this download.
 */
package com.fenvanix.texasusa;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts its progress
 * locally. Every broadcast carries the request's extras.
 */
public class FileDownloader extends CancellableService {
	private static final String PREFIX = "com.fenvanix.texasusa.FileDownloader";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	static final String BROADCAST_DOWNLOADING = PREFIX + ".broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = PREFIX + ".broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED = PREFIX + ".broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = PREFIX + ".broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	static final String EXTRA_FROM_URI = "com.fenvanix.texasusa.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.fenvanix.texasusa.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.fenvanix.texasusa.extra.ACCEPT_HEADER";
	static final String EXTRA_OVERWRITE = "com.fenvanix.texasusa.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenvanix.texasusa.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.fenvanix.texasusa.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.fenvanix.texasusa.extra.TOTAL_BYTES";

	/** At most one PROGRESS broadcast in this time, besides the first and the last. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	public FileDownloader() {
		// The source URI is the key, and a notification id of 0 keeps this service out of the
		// foreground.
		super("FileDownloader", ACTION_CANCEL, BROADCAST_CANCELLED, EXTRA_FROM_URI, 0);
	}

	@Override
	void handle(Intent intent, String key) {
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// An empty URI or target path is reported as an ERROR without trying the download.
		if (key == null || key.length() <= 0 || toPath == null || toPath.length() <= 0) {
			broadcast(BROADCAST_ERROR, intent, "Nothing to download");
			return;
		}
		if (cancelled(intent, key)) return;
		File target = new File(toPath);
		// Without OVERWRITE, an existing file counts as done and its contents are not checked.
		if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast(BROADCAST_DOWNLOADED, intent, null);
			return;
		}

		broadcast(BROADCAST_DOWNLOADING, intent, null);
		// The file is written beside the target and renamed when complete.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// The timeouts are in milliseconds: up to 15 s to connect and up to 30 s for each
			// read, not for the whole body.
			connection = (HttpURLConnection) new URL(key).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 becomes an IOException and so an ERROR broadcast; for
			// example, a 404 gives the message "HTTP 404 for" followed by the URI.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + key);
			}
			checkMimeType(connection.getContentType(),
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
			// An unknown length (-1) becomes 0, and receivers get 0 as the total until the final
			// PROGRESS.
			long total = Math.max(connection.getContentLengthLong(), 0);

			// The mkdirs result is not checked; a directory that can't be made shows up as the
			// FileOutputStream's IOException.
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			long done = 0;
			boolean cancelled = false;
			// A first PROGRESS of 0 bytes goes out before any data arrives, whatever the interval.
			sendProgress(intent, 0, total);
			// try-with-resources closes both streams before the part file is deleted or renamed.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				long lastProgress = SystemClock.uptimeMillis();
				int count;
				while ((count = in.read(buffer)) != -1) {
					// A CANCEL is checked while the download runs, too.
					if (cancelMarks.has(key)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.uptimeMillis();
					// PROGRESS goes out at most once per 500 ms of uptime. For example, a body
					// read over 1.2 s gives the first broadcast, about two timed ones and the
					// final one.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						sendProgress(intent, done, total);
						lastProgress = now;
					}
				}
			}
			// A cancelled download leaves no part file and never touches an existing target.
			if (cancelled) {
				part.delete();
				broadcast(BROADCAST_CANCELLED, intent, null);
				return;
			}
			// When the length was unknown, the last PROGRESS reports done out of done, so
			// receivers reach 100%.
			sendProgress(intent, done, total > 0 ? total : done);
			// The old target is deleted first because renameTo may not replace an existing file;
			// if either step fails, the download ends in an ERROR.
			if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast(BROADCAST_DOWNLOADED, intent, null);
		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions are caught as well, so those failures also end in an ERROR
			// broadcast and don't reach the worker.
			part.delete();
			String message = e.getMessage();
			// Some exceptions have no message; toString then names the exception class instead.
			broadcast(BROADCAST_ERROR, intent, message != null ? message : e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Throws when the response's MIME type equals a listed one, ignoring case and parameters; for
	 * example, "text/html; charset=utf-8" is checked as "text/html". A missing Content-Type or a
	 * missing list skips the check.
	 */
	private static void checkMimeType(String contentType, ArrayList<String> unacceptable) throws IOException {
		if (contentType == null || unacceptable == null) return;
		String mimeType = contentType.split(";")[0].trim();
		for (String type : unacceptable) {
			if (mimeType.equalsIgnoreCase(type)) {
				throw new IOException("Unacceptable content type " + mimeType);
			}
		}
	}

	/**
	 * Unlike broadcast(), this adds the byte counts rather than an error message.
	 */
	private void sendProgress(Intent request, long done, long total) {
		send(this, new Intent(BROADCAST_PROGRESS).putExtras(request).putExtra(EXTRA_PROGRESS_BYTES, done)
				.putExtra(EXTRA_TOTAL_BYTES, total));
	}
}
