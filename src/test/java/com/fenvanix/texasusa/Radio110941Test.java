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

/** Radio110941's own rule: a stream whose status page failed is remembered, so it is not fetched again. */
@RunWith(RobolectricTestRunner.class)
public class Radio110941Test {
	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aFailedStatusPageShowsTheTrackAndIsRemembered() {
		Host.boot();
		Radio110941 screen = Robolectric.buildActivity(Radio110941.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110941.class)).setup().get();
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
		RadioServer.start().setBadPage(true);
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertEquals("Texas Live", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
		assertEquals("http://localhost:8931/live", screen.lastBadUrl);
	}
}
