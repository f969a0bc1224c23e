/*
 * Runs each test once for every radio activity the manifest declares, always reaching it through
 * the launcher list. open boots the shared Host, clicks the launcher row whose text matches the
 * screen's title string, starts the activity that click requests, and waits until its list has
 * more than one row and Host.audio is playing. The tests then use that screen to check the track
 * info dialog, the shuffle and repeat indicators, and the cycle of downloading a track, playing it
 * from the cache and deleting it, reading results from Host.audio, Host.cache and the row views.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every screen in the build, opened from the launcher, lists its streams, plays, shows track info
 * and keeps a track offline.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/** The radio activities the manifest declares. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Only names made of a dot, "Radio" and digits match: a declaration of ".Radio12" yields
		// "Radio12", which becomes both the constructor argument and the test's display name.
		Matcher activity = Pattern.compile("<activity android:name=\"\\.(Radio\\d+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		while (activity.find()) {
			screens.add(new Object[] { activity.group(1) });
		}
		return screens;
	}

	private final String screen;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	/** Opens the screen from the launcher and waits until it plays. */
	private Activity open() throws Exception {
		Host.boot();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		int row = 0;
		// Finds the row by its text, the string resource named after the screen plus
		// "_activity_title", e.g. "Radio12_activity_title", not by its position.
		while (!list.getAdapter().getItem(row).equals(launcher.getString(
				launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName())))) {
			row++;
		}
		list.performItemClick(null, row, row);
		Activity shown = Host.open(shadowOf(launcher).getNextStartedActivity());
		RecyclerView recycler = (RecyclerView) shown.findViewById(R.id.recycler);
		// More than one row is required because the download test works on row 1, the second row.
		assertTrue(Host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1
				&& Host.audio.isPlaying()));
		return shown;
	}

	@Test
	public void listsPlaysAndShowsTrackInfo() throws Exception {
		Dialog info = TrackInfoDialogTest.trackInfo(open(), 0);
		assertTrue(TrackInfoDialogTest.text(info, R.id.title_text).length() > 0);
	}

	@Test
	public void indicatorsTurnShuffleOffAgainAndCycleTheRepeatMode() throws Exception {
		Activity shown = open();
		// Starting from SEQUENTIAL, two clicks turn shuffle on and off again; starting from OFF,
		// three repeat clicks go through ONE_TRACK and ALL_TRACKS back to OFF. Each click is
		// checked against the playlist.
		for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] { Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL }) {
			shown.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(mode, Host.audio.getPlaylist().shuffleMode);
		}
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			shown.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, Host.audio.getPlaylist().repeatMode);
		}
	}

	private static String rowCache(Activity shown, int row) {
		((RecyclerView) shown.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		return ((TextView) Host.row(shown, row).findViewById(R.id.row_cache)).getText().toString();
	}

	@Test
	public void keepsATrackOfflinePlaysItFromTheCacheAndDeletesIt() throws Exception {
		Activity shown = open();
		String song = "http://localhost:8931/files/song.mp3";
		Host.choose(shown, 1, R.string.audio_context_menu_download);
		assertTrue(Host.await(() -> Host.cache.isCached(song)));
		NotificationManager notifications = (NotificationManager) shown.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
		String path = Host.cache.getItemPath(song);
		assertTrue(new File(path).length() > 0);
		assertEquals("Offline", rowCache(shown, 1));
		// Left and come back to, the screen syncs its list with the cache and keeps the file.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(shown);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(shown);
		Host.run();
		assertTrue(Host.cache.isCached(song));

		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// Keeps the shadow of the last MediaPlayer created, so its data source can be compared
		// with the cached file's path, showing the track plays from the file rather than the URL.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(shadow));
		Host.row(shown, 1).performClick();
		Host.run();
		assertTrue(Host.audio.isPlaying());
		assertEquals(DataSource.toDataSource(path), player.get().getDataSource());

		Host.choose(shown, 1, R.string.audio_context_menu_delete);
		assertTrue(Host.await(() -> !Host.cache.isCached(song)));
		assertFalse(new File(path).exists());
		// Deleting removes the file but keeps the cache entry, whose state goes back to READY, and
		// the row's cache label turns empty.
		assertEquals(CacheItem.CacheState.READY, Host.cache.getCacheItem(song).state);
		assertEquals("", rowCache(shown, 1));
	}
}
