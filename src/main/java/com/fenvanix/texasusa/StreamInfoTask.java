/*
 * Fetches a live stream's status from the /7.html page on the same host and port as the stream. It
 * returns a parsed StreamInfo or one of the negative error codes, and the TrackInfoTask base's
 * onPostExecute routes either one to the listener. The stream URL is stored in source so that
 * error callbacks can name it.
 */
package com.fenvanix.texasusa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status (execute(streamUrl)) from the Shoutcast v1 page /7.html on the
 * stream's server.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	static final int ERROR_BAD_PAGE = -1;
	static final int ERROR_IO = -2;
	static final int ERROR_HTTP = -3;
	// Shoutcast sends the stream itself, not the page, to a client that isn't a browser
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	public interface ResultListener {
		void onResult(StreamInfo info);

		/** url is the stream's; code -1 bad page, -2 I/O error, -3 HTTP error status */
		void onError(String url, int code);
	}

	/** Gets StreamInfo.empty() on any failure */
	public StreamInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	public StreamInfoTask(ResultListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		// Stored before any work so that onPostExecute can pass it to onError even when the URL is
		// malformed.
		source = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(source);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Any status other than 200, including redirects, counts as an HTTP error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERROR_HTTP;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Stops reading once at least 65536 bytes are kept, so the page is capped near 64
				// KiB, exceeding it by at most one 4096-byte buffer.
				for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536;) {
					bytes.write(buffer, 0, n);
				}
			}
			StreamInfo info = StreamInfo.parse(bytes.toString("UTF-8"));
			// A page that parse rejects becomes ERROR_BAD_PAGE. I/O failures and runtime failures,
			// such as a malformed URL, become ERROR_IO.
			return info != null ? info : ERROR_BAD_PAGE;
		} catch (IOException | RuntimeException e) {
			return ERROR_IO;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
