/*
 * Opens Radio110938 on a booted host and checks two track-info paths. An asset that can't be
 * opened still shows the title and description from its resources. The progress dialog with id 3,
 * opened with no track waiting, closes and shows a toast.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Radio110938's own track-info rules: its helper runnables where Radio110930 only closes the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio110938Test {
	private Radio110938 screen;

	@Before
	public void open() {
		Host.boot();
		screen = Robolectric.buildActivity(Radio110938.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110938.class)).setup().get();
		assertTrue(Host.await(() -> Host.audio.getPlaylist() != null && Host.audio.getPlaylist().size() == 5));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
		// Pointing the playlist at a folder that does not exist makes the asset at row 4 fail to
		// open.
		Host.audio.getPlaylist().folder = "Missing";
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 4);
		assertEquals("Radio 38 Jingle", TrackInfoDialogTest.text(dialog, R.id.title_text));
		assertEquals("The station jingle", TrackInfoDialogTest.text(dialog, R.id.description_text));
	}

	@Test
	public void withoutAPendingTrackTheProgressDialogClosesWithAMessage() {
		screen.showDialog(3);
		// Idling and delivery by the host give the screen the chance to close the dialog and show
		// the toast.
		Host.run();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
