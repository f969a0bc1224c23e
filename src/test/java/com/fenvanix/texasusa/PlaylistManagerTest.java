package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Radio110930_PlaylistManager's jobs, each sent as an intent the way the screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every job, broadcast and extra name is one of these prefixes plus a short name.
	 */
	private static final String ACTION = "com.fenvanix.texasusa.Radio110930.PlaylistManager.action.";
	private static final String BROADCAST = "com.fenvanix.texasusa.Radio110930.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.fenvanix.texasusa.PlaylistManager.extra.";
	private static final String FILE = "Radio110930_playlist.json";
	/**
	 * Filled by the receiver while the main looper runs, and cleared by handle() before each job.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Application app;

	@BeforeClass
	public static void server() {
		RadioServer.start();
	}

	@Before
	public void listen() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// An intent matches only if the filter holds all of its categories, so this lets
		// broadcasts that carry the default category through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The current playlist is static, so a playlist from an earlier test would otherwise still
		// be seen.
		Radio110930_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action) {
		return new Intent(ACTION + action, null, app, Radio110930_PlaylistManager.class);
	}

	/** Runs the intent through the service and returns the last broadcast it sent. */
	private Intent handle(Intent intent) {
		broadcasts.clear();
		Host.deliver(intent);
		// LocalBroadcastManager delivers through the main looper, so without idling the list would
		// stay empty.
		ShadowLooper.idleMainLooper();
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private Intent load(long maxAge) {
		return handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private Intent expand(boolean save) {
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
		pe.path = "Radio110930/radio_playlist_481928_504518_110930";
		// A current playlist built from the same four resource arrays and path is in place before
		// EXPAND is sent.
		Radio110930_PlaylistManager.setCurrentPlaylist(pe.withResources(app, R.array.Radio110930_track_files,
				R.array.Radio110930_track_titles, R.array.Radio110930_track_descriptions,
				R.array.Radio110930_track_types).build());
		return handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio110930_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio110930_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio110930_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio110930_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
	}

	private PlaylistStatus status() {
		return Radio110930_PlaylistManager.readStatus(app);
	}

	@Test
	public void expandFetchesThePlaylistFileAndSavesTheResult() {
		// With saving on, the expanded broadcast comes first and the saved one second.
		expand(true);
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Radio110930_PlaylistManager.getCurrentPlaylist();
		// live, song, the two streams station.pls lists, the asset
		assertEquals(5, expanded.size());
		assertEquals("http://localhost:8931/live", expanded.getItem(2).uri);
		assertTrue(expanded.getItem(2).type.isLiveStream());
		assertEquals(AudioItem.Type.REMOTE_FILE, expanded.getItem(3).type);
		assertEquals("Radio110930", expanded.folder);
	}

	@Test
	public void theExpandedListKeepsTheTrackTheServicePlays() {
		// Booting creates Host.audio so the playing playlist can be handed to it.
		Host.boot();
		expand(false);
		Playlist playing = Radio110930_PlaylistManager.getCurrentPlaylist();
		playing.setCurrentIndex(1);
		Host.audio.setPlaylist(playing);
		// The second expansion must carry over index 1 from the playlist the service plays.
		expand(false);
		assertEquals(1, Radio110930_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
	}

	@Test
	public void loadReadsTheSavedPlaylistFreshOrStale() throws Exception {
		expand(true);
		// A file saved a moment ago is well within 60000 ms, so it loads and its status is FRESH.
		Intent loaded = load(60000L);
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Radio110930/radio_playlist_481928_504518_110930", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(5, Radio110930_PlaylistManager.getCurrentPlaylist().size());
		// After 5 ms the same file is older than the 1 ms limit below, so it is STALE and not
		// loaded.
		Thread.sleep(5);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", load(1L).getAction());
		assertEquals(PlaylistStatus.STALE, status());
		// With a max age of 0, the file found stale just above loads again.
		assertEquals(BROADCAST + "PLAYLIST_LOADED", load(0L).getAction());
	}

	@Test
	public void loadReportsMissingBrokenAndUnnamedFiles() throws Exception {
		// Removes any file left by an earlier test, so the first load finds nothing.
		app.deleteFile(FILE);
		Intent missing = load(0L);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", load(0L).getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// An empty file name is answered with the general ERROR broadcast, not
		// PLAYLIST_NOT_LOADED.
		Intent unnamed = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals(BROADCAST + "ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveReportWhatIsMissing() {
		// An intent with no extras; the status extra names which job failed.
		Intent nothing = handle(intent("EXPAND"));
		assertEquals("ERROR_EXPANDING", nothing.getStringExtra(EXTRA + "STATUS"));
		Intent unsaved = handle(intent("SAVE"));
		assertEquals("ERROR_SAVING", unsaved.getStringExtra(EXTRA + "STATUS"));
		String[] one = { "http://localhost:1/none.pls" };
		// Fetching from port 1 on localhost fails, and build() then returns null.
		assertNull(new Playlist.PlaylistExpander("p", "t").expand(one, one, one, new String[] { "playlist" }).build());
	}

	@Test
	public void everyEntryOfAnM3uKeepsItsOwnTitle() {
		String[] m3u = { "http://localhost:8931/files/station.m3u" };
		Playlist expanded = new Playlist.PlaylistExpander("p", "t").expand(m3u, new String[] { "Station" },
				new String[] { "" }, new String[] { "playlist" }).build();
		assertEquals(2, expanded.size());
		assertEquals("http://localhost:8931/live?from=m3u", expanded.getItem(0).uri);
		assertEquals("Texas Country Live", expanded.getItem(0).title);
		assertEquals("Lone Star Morning", expanded.getItem(1).title);
	}

	@Test
	public void cancelStopsTheNextLoadAndExpansion() {
		// Built directly, not through Host.deliver, so that CANCEL and the later jobs reach the
		// same instance.
		Radio110930_PlaylistManager manager = Robolectric.buildService(Radio110930_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		broadcasts.clear();
		Radio110930_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "t")
				.expand(new String[] { "a.mp3" }, new String[] { "a" }, new String[] { "" }, new String[] { "asset" }).build());
		// The cancel still applies to this EXPAND and to the LOAD after it, as the two cancelled
		// statuses show.
		Host.handle(manager, intent("EXPAND"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		Host.handle(manager, intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}
}
