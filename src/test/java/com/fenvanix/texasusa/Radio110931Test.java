package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio110931's own track-info rules: files show their tags, and a failed status page is remembered. */
@RunWith(RobolectricTestRunner.class)
public class Radio110931Test {
	private Radio110931 screen;

	@Before
	public void open() {
		Host.boot();
		screen = Robolectric.buildActivity(Radio110931.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110931.class)).setup().get();
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
	}

	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aRemoteFileShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8931/files/song.mp3",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob Wills");
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 1);
		assertEquals("Hill Country Song", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("Bob Wills", TrackInfoDialogTest.text(dialog, R.id.artist_text));
	}

	@Test
	public void aFailedStatusPageIsRememberedAndTheTrackShown() {
		RadioServer.start().setBadPage(true);
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertEquals("Texas Live", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
		assertEquals("http://localhost:8931/live", screen.lastBadHtml);
	}
}
