/*
 * Opens Radio110936 on a booted host and checks its track-info dialog. A live stream's URL is
 * remembered in lastBadHtml only when the status page comes back bad, not when the server can't be
 * reached.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio110936's own track-info rule: only a bad status page is remembered, a failed connection is not. */
@RunWith(RobolectricTestRunner.class)
public class Radio110936Test {
	private Radio110936 screen;

	@Before
	public void open() {
		Host.boot();
		screen = Robolectric.buildActivity(Radio110936.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110936.class)).setup().get();
		// Waits until the screen has given AudioService the five-item expanded playlist.
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
	}

	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aFailedConnectionIsTriedAgainButABadPageIsNot() {
		// With the server stopped, the dialog still shows the title and nothing is remembered.
		RadioServer.start().stop();
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertEquals("Texas Live", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertNull(screen.lastBadHtml);
		dialog.dismiss();
		RadioServer.start().setBadPage(true);
		dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
		assertEquals("http://localhost:8931/live", screen.lastBadHtml);
	}
}
