/*
 * Opens Radio110930 before each test and waits for its five-track playlist. The rows used are 0
 * for the live stream, 1 for a remote file and 4 for an asset. trackInfo() picks "Track info" from
 * a row's context menu and waits for the AlertDialog, and text() reads one field of it.
 * serverBack() clears the bad-page flag on the shared server, restarting it if a test stopped it,
 * so later tests see a normal server.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The context menu's "Track info" on Radio110930, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {
	private ActivityController<Radio110930> controller;

	@Before
	public void open() {
		Host.boot();
		controller = Robolectric.buildActivity(Radio110930.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110930.class)).setup();
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
	}

	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	/** Chooses "Track info" in a row's context menu and returns the dialog that ends up shown. */
	static Dialog trackInfo(android.app.Activity screen, int row) {
		Host.choose(screen, row, R.string.audio_context_menu_track_info);
		// The wait's result is ignored. If no AlertDialog shows in time, the last dialog shown is
		// returned and the caller's checks fail instead.
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden field reads as "", the same as an empty one. The id must name a TextView.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	@Test
	public void liveStreamShowsTheServersStatus() {
		RadioServer.start().setSongTitle("Amarillo Sky");
		Dialog dialog = trackInfo(controller.get(), 0);
		assertTrue(text(dialog, R.id.title_text).endsWith("Amarillo Sky"));
		// The status line comes from the server's status page: Online while it serves, with its
		// default bitrate of 128.
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online"));
		assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		assertEquals("The live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void aRemoteFileShowsTitleAndDescription() {
		Dialog remote = trackInfo(controller.get(), 1);
		assertEquals("Hill Country Song", text(remote, R.id.title_text));
		assertEquals("A song from the station", text(remote, R.id.description_text));
	}

	@Test
	public void anAssetShowsTitleWithoutStatus() {
		Dialog asset = trackInfo(controller.get(), 4);
		assertEquals("Lone Star Jingle", text(asset, R.id.title_text));
		assertEquals("", text(asset, R.id.shoutcast_text));
	}

	@Test
	public void aBadStatusPageShowsTheTrackWithoutStatus() {
		RadioServer.start().setBadPage(true);
		Dialog dialog = trackInfo(controller.get(), 0);
		// A bad status page still gives a dialog, which falls back to the track's own title and
		// hides the status field.
		assertEquals("Texas Live", text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
		// a status server that never answers keeps the fetch running until it is cancelled
		RadioServer.start().stop();
		// stop() frees port 8931, and this socket takes the port without ever accepting, so the
		// request waits in the backlog. Try-with-resources closes the socket before the finally
		// block, so RadioServer.start() can bind the port again.
		try (ServerSocket silent = new ServerSocket(8931, 5, InetAddress.getByName("127.0.0.1"))) {
			RoboMenuItem item = new RoboMenuItem(0);
			item.setGroupId(6);
			// A hand-built menu item goes straight to onContextItemSelected without opening the
			// context menu.
			controller.get().onContextItemSelected(item);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			ShadowLooper.idleMainLooper();
			assertTrue(controller.get().infoTask == null && controller.get().pendingItem == null);
			assertFalse(progress.isShowing());
		} finally {
			RadioServer.start();
		}
		// The condition never holds, so this spends the whole wait. A fetch still running after
		// the cancel would have had time to show its dialog.
		Host.await(() -> false);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void aStreamWhosePageFailedIsNotFetchedAgain() {
		Bundle state = new Bundle();
		// The saved key marks the live URL as a page that failed. The restored screen then shows
		// the dialog at once, without a status, instead of fetching again.
		state.putString("LastBad7Html", "http://localhost:8931/live");
		ActivityController<Radio110930> again = Robolectric.buildActivity(Radio110930.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110930.class)).setup(state);
		Host.await(() -> ((android.support.v7.widget.RecyclerView) again.get().findViewById(R.id.recycler))
				.getAdapter() != null);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		again.get().onContextItemSelected(item);
		Host.run();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
	}

	@Test
	public void anAssetsProgressRestoredBeforeThePlaylistLoadsDoesNotCrash() {
		// These keys follow the framework's saved managed-dialog layout and mark dialog 3 as
		// showing. Restoring them makes the activity rebuild that dialog while the asset in
		// GettingTrackInfo is pending and the playlist has not loaded.
		Bundle progress = new Bundle();
		progress.putBoolean("android:dialogShowing", true);
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", progress);
		Bundle state = new Bundle();
		state.putBundle("android:savedDialogs", dialogs);
		state.putParcelable("GettingTrackInfo", new AudioItem("song.mp3", "Lone Star Jingle", "", AudioItem.Type.ASSET_FILE));
		ActivityController<Radio110930> restored = Robolectric.buildActivity(Radio110930.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110930.class)).setup(state);
		Host.run();
		assertFalse(restored.get().isFinishing());
	}

	@Test
	public void theDialogSurvivesARotation() {
		trackInfo(controller.get(), 1);
		controller.recreate();
		Host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Hill Country Song", text(dialog, R.id.title_text));
		// The rebuilt dialog shows the result already fetched, and no new task is started.
		assertFalse(controller.get().infoTask != null);
	}
}
