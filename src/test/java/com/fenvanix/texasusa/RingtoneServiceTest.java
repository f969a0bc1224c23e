package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
	private static final String PREFIX = "com.fenvanix.texasusa.SetRingtoneService";

	private HttpServer server;
	private String base;
	private Application app;
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2048);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[2048]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + ".RINGTONE_SET");
		filter.addAction(PREFIX + ".ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	@Test
	public void eachTypeSetsTheDefaultSound() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
			received.clear();
			setRingtone(new AudioItem(base + "/tone.mp3", "Tone", "", AudioItem.Type.REMOTE_FILE), type);

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			assertNotNull(uri);
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.mp3");
			assertEquals(2048, file.length());
			assertEquals(1, received.size());
			Intent result = received.get(0);
			assertEquals(PREFIX + ".RINGTONE_SET", result.getAction());
			assertEquals(type, result.getIntExtra(PREFIX + ".RINGTONE_TYPE", -1));
			assertEquals("Tone", result.getStringExtra("com.fenvanix.texasusa.extra.TITLE"));
		}
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		setRingtone(new AudioItem(base + "/live", "Live", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, received.size());
		assertEquals(PREFIX + ".ERROR", received.get(0).getAction());
		assertTrue(received.get(0).hasExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** Starts SetRingtoneService as a screen does, then runs it. */
	private void setRingtone(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + ".AUDIO_ITEM", item);
		intent.putExtra(PREFIX + ".AUDIO_FOLDER", "Radio110930");
		intent.putExtra(PREFIX + ".RINGTONE_TYPE", type);
		app.startService(intent);
		Host.run();
	}
}
