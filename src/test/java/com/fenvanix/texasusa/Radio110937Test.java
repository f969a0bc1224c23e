package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio110937's own rule (Radio110939 has it too): a live stream whose status page fails first
 * says it is unable to get track info; after that the stream's track info is shown without status.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio110937Test {
	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aBadStatusPageIsReportedThenSkipped() {
		badStatusPage(Radio110937.class, "Texas Radio 37");
	}

	static void badStatusPage(Class<? extends Activity> type, String title) {
		Host.boot();
		RadioServer.start().setBadPage(true);
		Activity screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type))
				.setup().get();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(Host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1));
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		String unable = screen.getString(R.string.unable_to_get_track_info);
		assertTrue(Host.await(() -> unable.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertTrue(dialog instanceof AlertDialog);
		assertEquals(title, TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
	}
}
