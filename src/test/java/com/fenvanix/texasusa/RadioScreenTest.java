/*
 * Runs Radio110930 the way a user reaches it. Each test boots the host, taps the "Texas Live" row
 * of MainActivity's list and opens the activity that row started. It then waits until the list
 * shows five items and AudioService is playing. Buttons, rows and menu items are followed by
 * Host.run(), because the screen's service work only takes effect once the host delivers it. The
 * checks read the service state, the playlist index and the shown title, including after
 * recreation, restarts, refreshes and a stopped server.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Radio110930 opened from the launcher, with the real services delivered by the host. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
	private MainActivity launcher;
	private Radio110930 screen;

	@Before
	public void openFromLauncher() throws Exception {
		Host.boot();
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		int row = 0;
		// The loop stops at the first adapter item labelled "Texas Live".
		while (!"Texas Live".equals(list.getAdapter().getItem(row))) {
			row++;
		}
		list.performItemClick(list.getChildAt(row), row, row);
		// The launcher only records the intent it started; Host.open builds that activity and
		// delivers the services it starts.
		screen = (Radio110930) Host.open(shadowOf(launcher).getNextStartedActivity());
		assertTrue(Host.await(() -> rows() == 5 && Host.audio.isPlaying()));
	}

	private int rows() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Zero until the screen sets an adapter, so the wait can poll before the list exists.
		return recycler.getAdapter() != null ? recycler.getAdapter().getItemCount() : 0;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Host.run();
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void listsTheExpandedStreamsAndPlaysTheFirst() {
		assertEquals("Texas Live", Host.audio.getCurrentItem().title);
		assertEquals("Texas Live", title());
		assertTrue(Host.audio.isStreaming());
	}

	private void tapRow(int row) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A measure spec of 0 is UNSPECIFIED with size 0; the 480 by 800 layout that follows
		// creates the children that getChildAt indexes.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		recycler.getChildAt(row).performClick();
		Host.run();
	}

	@Test
	public void tappingARowPlaysIt() {
		tapRow(1);
		assertTrue(Host.audio.isPlaying());
		assertEquals(1, Host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Hill Country Song", title());
		assertFalse(Host.audio.isStreaming());
	}

	@Test
	public void controlsPauseResumeStopAndMove() {
		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// Each new ShadowMediaPlayer replaces the held one, so player always refers to the player
		// for the latest source.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(shadow));
		tapRow(1);
		// Moves the looper clock 7 s so the position is at least 7000 ms when paused.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		click(R.id.pause);
		assertTrue(Host.audio.isPaused());
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		int pausedAt = Host.audio.getPosition();
		assertTrue(pausedAt >= 7000);
		click(R.id.play);
		assertTrue(Host.await(() -> Host.audio.isPlaying()));
		// Resuming continues from the paused position instead of starting over.
		assertTrue(Host.audio.getPosition() >= pausedAt);
		click(R.id.next);
		assertTrue(Host.await(() -> Host.audio.isPlaying() && Host.audio.getPlaylist().getCurrentIndex() == 2));
		click(R.id.prev);
		assertTrue(Host.await(() -> Host.audio.isPlaying() && Host.audio.getPlaylist().getCurrentIndex() == 1));
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		click(R.id.pause);
		// The player paused on row 1, kept to compare with the one that row 4 creates.
		ShadowMediaPlayer paused = player.get();
		tapRow(4);
		assertTrue(Host.await(() -> Host.audio.isPlaying()));
		assertEquals("Lone Star Jingle", title());
		assertNotEquals(paused.getDataSource(), player.get().getDataSource());
		// Under 1000 ms: the new track starts from its beginning, not from where the previous one
		// was paused.
		assertTrue(Host.audio.getPosition() < 1000);
		click(R.id.stop);
		assertTrue(Host.audio.isStopped());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void endOfPlaylistFollowsTheRepeatMode() {
		Playlist playlist = Host.audio.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		// Index 4 is the last of the five items, so this completion is the end of the playlist.
		playlist.setCurrentIndex(4);
		Host.audio.onCompletion(null);
		assertTrue(Host.audio.isStopped());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		// With single repeat the last track plays again, so the index stays at 4.
		Host.audio.onCompletion(null);
		Host.run();
		assertEquals(4, playlist.getCurrentIndex());
		assertEquals("Lone Star Jingle", title());
		assertTrue(Host.audio.isPlaying());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// With repeat all, the end wraps to the first item.
		Host.audio.onCompletion(null);
		Host.run();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		screen.finish();
		// The new boot destroys the old services, so the modes read below come from a freshly
		// created AudioService.
		Host.boot();
		Radio110930 again = (Radio110930) Host.open(new Intent(launcher, Radio110930.class));
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audio.getPlaylist().repeatMode);
		assertNotNull(again);
	}

	@Test
	public void refreshExpandsThePlaylistAgainAndKeepsThePlayingTrack() {
		tapRow(1);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// peek leaves the intent queued, so Host.run below still delivers it.
		Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
		assertEquals("com.fenvanix.texasusa.Radio110930.PlaylistManager.action.EXPAND", expand.getAction());
		Host.run();
		assertEquals(PlaylistStatus.SAVED, Radio110930_PlaylistManager.readStatus(screen));
		assertEquals(5, rows());
		// After the refresh the service still points at the track tapped before it.
		assertEquals(1, Host.audio.getPlaylist().getCurrentIndex());
		assertEquals("Hill Country Song", Host.audio.getCurrentItem().title);
		click(R.id.next);
		assertTrue(Host.await(() -> Host.audio.isPlaying() && Host.audio.getPlaylist().getCurrentIndex() == 2));
	}

	@Test
	public void refreshWithTheServerDownKeepsTheListAndSavesNothing() {
		// Deleting the saved file first lets the final check show that the failed refresh wrote
		// nothing.
		screen.deleteFile("Radio110930_playlist.json");
		RadioServer.start().stop();
		try {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			Host.run();
		} finally {
			RadioServer.start();
		}
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio110930_PlaylistManager.readStatus(screen));
		assertEquals(5, rows());
		assertFalse(screen.getFileStreamPath("Radio110930_playlist.json").exists());
	}

	@Test
	public void menuGoesToTheCurrentTrackAndUpToTheLauncher() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// The up button starts MainActivity and finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aTrackAskedForAtLaunchIsNotPlayedAgainAfterARotation() {
		// Stopping first means the wait below can only be met by playback that the AutoPlayTrack
		// extra starts.
		click(R.id.stop);
		ActivityController<Radio110930> controller = Robolectric.buildActivity(Radio110930.class,
				new Intent(launcher, Radio110930.class).putExtra("AutoPlayTrack", 1)).setup();
		assertTrue(Host.await(() -> Host.audio.isPlaying() && Host.audio.getPlaylist().getCurrentIndex() == 1));
		controller.get().findViewById(R.id.stop).performClick();
		// The service staying stopped after recreation and delivery shows that the launch extra is
		// not acted on a second time.
		controller.recreate();
		Host.run();
		assertTrue(Host.audio.isStopped());
	}

	@Test
	public void rotationKeepsTheNowPlayingTitle() {
		ActivityController<Radio110930> controller = Robolectric.buildActivity(Radio110930.class,
				new Intent(launcher, Radio110930.class)).setup();
		Host.run();
		controller.recreate();
		Host.run();
		assertEquals("Texas Live", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void withoutAPlaylistOrServiceTheControlsDoNothingButSaySo() {
		// Only created, not started or resumed, and its services are never delivered.
		Activity fresh = Robolectric.buildActivity(Radio110930.class, new Intent(launcher, Radio110930.class)).create().get();
		fresh.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		fresh.findViewById(R.id.play).performClick();
		// Reads Robolectric's queue without delivering anything, to check that pressing play
		// started no AudioService.
		for (Intent started = shadowOf(fresh).getNextStartedService(); started != null; started = shadowOf(fresh)
				.getNextStartedService()) {
			assertFalse(started.getComponent().getClassName().endsWith("AudioService"));
		}
	}
}
