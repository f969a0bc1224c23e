/*
 * Robolectric tests for AudioCacheService against a local HttpServer. The server serves one track
 * at once and another that sends 1024 bytes, then waits on a latch before sending the rest. setUp
 * starts the server, registers the cache file, creates the service and selects the cache. Each
 * test downloads through enqueueDownload plus Host.run, or drives FileDownloader by hand. tearDown
 * unregisters the receivers, destroys the service, releases the slow handler and stops the server.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	private static final String CACHE = "audio_cache.dat";
	private static final int SIZE = 4096;

	/**
	 * slowStarted opens once the first 1024 bytes of /slow.mp3 are flushed. slowRelease lets the
	 * handler send the remainder, and the handler waits at most 5 seconds for it.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private final List<BroadcastReceiver> receivers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Serves a track at once, and one that holds its second part back until released.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[SIZE]);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1024]);
				out.flush();
				slowStarted.countDown();
				slowRelease.await(5, TimeUnit.SECONDS);
				out.write(new byte[SIZE - 1024]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Port 0 lets the system pick a free port, so base is read back from the running server.
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// The same call runs in tearDown, so every test starts and ends with the cache
		// registration reset.
		AudioCacheService.registerCache(CACHE, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectCache(CACHE);
		Host.run();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: take every receiver out of it.
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		controller.destroy();
		// Releasing the latch here unblocks a slow handler left waiting by a failed test before
		// the server stops.
		slowRelease.countDown();
		server.stop(0);
		AudioCacheService.registerCache(CACHE, null);
	}

	@Test
	public void downloadPutsTheTrackInTheCache() throws Exception {
		// The progress notification, as it is right after each PROGRESS broadcast.
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> posted = new ArrayList<>();
		register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Captures the notification as it stands at each PROGRESS broadcast, so the list
				// shows the progress history.
				posted.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			}
		}, "com.fenvanix.texasusa.FileDownloader.broadcast.PROGRESS");

		String url = download("/track.mp3");

		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(service.isCached(url));
		assertEquals(SIZE, new File(item.fileName).length());
		// The last snapshot must show a full bar: progress and maximum both equal the 4096 served
		// bytes.
		Notification last = posted.get(posted.size() - 1);
		assertNotNull(last);
		assertEquals(SIZE, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(SIZE, last.extras.getInt(Notification.EXTRA_PROGRESS));
		// asked again, the cached track is not fetched and the download notification goes
		assertTrue(service.enqueueDownload(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String url = base + "/slow.mp3";
		assertTrue(service.enqueueDownload(url));
		// The downloader runs on its own worker thread; the server holds the rest back.
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
		// The state only becomes DOWNLOADING after main-looper work runs, which is why waitFor
		// idles the looper while polling.
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// cancelDownload starts the downloader again, and that intent is delivered as start 2. The
		// server is then released so the blocked transfer can end.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		slowRelease.countDown();

		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		downloader.destroy();
		String path = service.getItemPath(url);
		// A cancelled download must leave neither the final file nor its ".part" file behind, and
		// the key must no longer count as cached.
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void withoutANetworkNothingIsQueuedOrDeleted() throws Exception {
		String url = download("/track.mp3");
		File file = new File(service.getItemPath(url));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi, so the service sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		// Without a network the new download is refused and the foreground notification is
		// stopped.
		assertFalse(service.enqueueDownload(base + "/slow.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
		Host.run();
		assertFalse(service.isCached(base + "/slow.mp3"));
		// Deleting is also refused offline; the cached file and its entry must survive Host.run.
		assertFalse(service.deleteCachedFile(url));
		Host.run();
		assertTrue(file.exists());
		assertTrue(service.isCached(url));
	}

	/** Downloads a track of the test server into the cache; returns its key. */
	private String download(String name) throws Exception {
		String url = base + name;
		assertTrue(service.enqueueDownload(url));
		Host.run();
		return url;
	}

	private void register(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		receivers.add(receiver);
	}

	/** Idles the main looper until the condition holds, for at most five seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep, about five seconds in all. The main looper is
		// idled on each pass so posted state changes land, and the final assert fails the test if
		// the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}
}
