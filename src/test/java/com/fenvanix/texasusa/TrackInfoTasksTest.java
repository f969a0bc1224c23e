/*
 * Runs StreamInfoTask, AssetInfoTask and RemoteInfoTask directly, each with a listener that
 * appends to got, and await() idles the main looper until exactly one result arrives. The stream
 * tests share one server started for the class, and they reset its online and bad-page flags in
 * finally blocks. Tag reading relies on ShadowMediaMetadataRetriever, with metadata or exceptions
 * registered per data source before a task runs. The tests also fix which result each listener
 * kind gets on failure, and how a status page is parsed.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info tasks against RadioServer (the station's stand-in) and shadowed tag reading.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private static final String LIVE = "http://localhost:8931/live";
	private static RadioServer server;
	// what the listeners got, in order
	private final List<Object> got = new ArrayList<Object>();

	@BeforeClass
	public static void startServer() {
		server = RadioServer.start();
	}

	@Test
	public void liveStreamStatusCountsAnOpenListener() throws Exception {
		server.setSongTitle("Willie, Waylon and the Boys");
		HttpURLConnection listening = (HttpURLConnection) new URL(LIVE).openConnection();
		try (InputStream in = listening.getInputStream()) {
			// Once bytes arrive, the /live handler has already counted this listener, before the
			// task asks for the status.
			assertTrue(in.read(new byte[1024]) > 0);
			new StreamInfoTask(resultListener()).execute(LIVE);
			StreamInfo info = (StreamInfo) await();
			assertEquals(1, info.status);
			assertTrue(info.currentListeners >= 1 && info.uniqueListeners >= 1 && info.peakListeners >= 1);
			// the page's fields in order: listeners, status, peak, maximum, unique, bitrate, song title
			String page;
			try (InputStream status = new URL("http://localhost:8931/7.html").openStream()) {
				page = new String(status.readAllBytes(), "UTF-8");
			}
			// The page fetched again must list the parsed values in its field order, which shows
			// that each field lands in the right member.
			assertEquals("<html><body>" + info.currentListeners + "," + info.status + "," + info.peakListeners + ","
					+ info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + ",Willie, Waylon and the Boys"
					+ "</body></html>", page);
			assertEquals("Willie, Waylon and the Boys", info.getSongTitle());
		} finally {
			listening.disconnect();
		}
	}

	@Test
	public void offlineStreamReportsStatusZero() throws Exception {
		server.setOnline(false);
		try {
			// A TrackInfoTask.Listener also receives the parsed StreamInfo, here with status 0
			// from the offline server.
			new StreamInfoTask((TrackInfoTask.Listener) info -> got.add(info)).execute(LIVE);
			assertEquals(0, ((StreamInfo) await()).status);
		} finally {
			server.setOnline(true);
		}
	}

	@Test
	public void serverDownGivesIoError() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/live";
		new StreamInfoTask(resultListener()).execute(url);
		// A ResultListener gets onError with -2 for this I/O failure, while a
		// TrackInfoTask.Listener gets the shared StreamInfo.empty() instance.
		assertEquals(url + " -2", await());
		new StreamInfoTask((TrackInfoTask.Listener) info -> got.add(info)).execute(url);
		assertSame(StreamInfo.empty(), await());
	}

	@Test
	public void badPageGivesParseError() throws Exception {
		server.setBadPage(true);
		try {
			new StreamInfoTask(resultListener()).execute(LIVE);
			// -1 marks a page that loaded but did not parse.
			assertEquals(LIVE + " -1", await());
		} finally {
			server.setBadPage(false);
		}
	}

	@Test
	public void parsingRules() {
		StreamInfo info = StreamInfo.parse("<html><body>3,0,9,100,5,64,A, B, C</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		// The song title is everything after the sixth comma, so commas inside it stay, as in "A,
		// B, C".
		assertEquals("A, B, C", info.getSongTitle());
		assertEquals("", StreamInfo.parse("<html><body>0,1,0,100,0,128,</body></html>").getSongTitle());
		// An empty title is accepted, but each of these gives null: six fields, a non-number
		// field, or a page without the html and body wrapper.
		assertNull(StreamInfo.parse("<html><body>1,1,2,100,1,128</body></html>"));
		assertNull(StreamInfo.parse("<html><body>1,x,2,100,1,128,Song</body></html>"));
		assertNull(StreamInfo.parse("1,1,2,100,1,128,Song"));
	}

	@Test
	public void assetInfoTaskReadsTags() throws Exception {
		File file = new File("stubs/radio/song.mp3");
		AssetFileDescriptor fd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The shadow keys metadata by data source, so the source must use the same descriptor,
		// offset and length that the task is given.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lone Star Morning");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pecos Riders");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20140301T000000.000Z");
		new AssetInfoTask((TrackInfoCallback) info -> got.add(info)).execute(fd);
		TrackInfo info = (TrackInfo) await();
		assertEquals("Lone Star Morning", info.title);
		assertEquals("The Pecos Riders", info.artist);
		assertEquals("", info.album);
		// With no year tag, the year comes from the date tag, so 20140301T000000.000Z gives 2014.
		// A missing album gives an empty string.
		assertEquals("2014", info.year);
	}

	@Test
	public void remoteInfoTaskReadsTagsOrGivesNull() throws Exception {
		String url = "http://localhost:8931/files/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hill Country");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		new RemoteInfoTask((TrackInfoCallback) info -> got.add(info)).execute(url);
		TrackInfo info = (TrackInfo) await();
		assertEquals("Hill Country", info.album);
		assertEquals("2014", info.year);
		String missing = "http://localhost:8931/files/missing.mp3";
		// A retriever failure for this URL makes the callback receive null rather than no call at
		// all.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
		got.clear();
		new RemoteInfoTask((TrackInfoCallback) i -> got.add(i)).execute(missing);
		assertNull(await());
		new RemoteInfoTask((TrackInfoTask.Listener) i -> got.add(i)).execute(url);
		// A TrackInfoTask.Listener on a remote file gets StreamInfo.empty(), the same instance as
		// for a failed stream.
		assertSame(StreamInfo.empty(), await());
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		StreamInfoTask task = new StreamInfoTask(resultListener());
		task.execute(LIVE);
		task.cancel(true);
		// Ten rounds of 50 ms give the background work time to finish, and a cancelled task must
		// deliver neither a result nor an error.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(got.isEmpty());
	}

	private StreamInfoTask.ResultListener resultListener() {
		return new StreamInfoTask.ResultListener() {
			@Override
			public void onResult(StreamInfo info) {
				got.add(info);
			}

			@Override
			public void onError(String url, int code) {
				got.add(url + " " + code);
			}
		};
	}

	/** Waits for the background work, runs onPostExecute and takes the one result */
	private Object await() throws InterruptedException {
		// This waits at most 200 rounds of 25 ms, about 5 s, and each idle runs any pending
		// onPostExecute. Removing the single result lets the same test await again.
		for (int i = 0; i < 200 && got.isEmpty(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, got.size());
		return got.remove(0);
	}
}
