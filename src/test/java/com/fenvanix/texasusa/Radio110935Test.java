package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Radio110935's own rule: a failed status page is told in a toast, and the next try shows the track without status. */
@RunWith(RobolectricTestRunner.class)
public class Radio110935Test {
	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aFailedStatusPageIsToldThenNotFetchedAgain() {
		Host.boot();
		Radio110935 screen = Robolectric.buildActivity(Radio110935.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110935.class)).setup().get();
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
		RadioServer.start().setBadPage(true);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		assertTrue(Host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertEquals("Texas Live", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
	}
}
