/*
 * Runs the same two track-info checks on each screen listed in screens(), with one test instance
 * per screen name. open() boots the host, builds the named activity and waits until its list shows
 * the five expanded items; TrackInfoDialogTest opens the dialog. toldFirst marks the screens that
 * answer the first track-info request on a bad status page with a toast, so that test takes a
 * different first step for them.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The track-info rules the other screens have beyond Radio110930: a file's tags are shown, and a
 * live stream whose status page is bad is not fetched again (some screens first say so in a toast).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRulesTest {
	/**
	 * The pattern names each run after its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Radio110931", false }, { "Radio110933", false }, { "Radio110934", true }, { "Radio110935", true },
				{ "Radio110936", false }, { "Radio110937", true }, { "Radio110938", false }, { "Radio110939", true },
				{ "Radio110940", false }, { "Radio110941", false }, { "Radio110942", false }, { "Radio110943", false },
				{ "Radio110944", false }, { "Radio110945", false }, { "Radio110946", false }, { "Radio110947", false },
				{ "Radio110948", false }, { "Radio110949", false }, { "Radio110950", false }, { "Radio110951", true },
				{ "Radio110952", false }, { "Radio110953", false }, { "Radio110954", false }, { "Radio110955", false },
				{ "Radio110956", false }, { "Radio110957", false }, { "Radio110958", false }, { "Radio110959", false },
				{ "Radio110960", false }, { "Radio110961", false }, { "Radio110962", true }, { "Radio110963", true },
				{ "Radio110964", false }, { "Radio110965", false }, { "Radio110966", false }, { "Radio110967", false },
				{ "Radio110968", false }, { "Radio110969", false }, { "Radio110970", false }, { "Radio110971", true },
				{ "Radio110972", false }, { "Radio110973", false } });
	}

	private final String screenName;
	private final boolean toldFirst;

	public ScreenRulesTest(String screenName, boolean toldFirst) {
		this.screenName = screenName;
		this.toldFirst = toldFirst;
	}

	private Activity open() throws Exception {
		Host.boot();
		// The class is looked up by name in the app's package, so a name not found there fails
		// with ClassNotFoundException.
		Activity screen = Robolectric.buildActivity(Class.forName("com.fenvanix.texasusa." + screenName)
				.asSubclass(Activity.class), new Intent()).setup().get();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(Host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 5));
		return screen;
	}

	@After
	public void serverBack() {
		RadioServer.start().setBadPage(false);
	}

	@Test
	public void aFileShowsItsTags() throws Exception {
		String url = "http://localhost:8931/files/song.mp3";
		// The tags are registered for the song's URL before the screen opens, so the retriever
		// returns them when row 1's dialog is built.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pecos Riders");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		Dialog dialog = TrackInfoDialogTest.trackInfo(open(), 1);
		assertEquals("The Pecos Riders", TrackInfoDialogTest.text(dialog, R.id.artist_text));
		assertEquals("2014", TrackInfoDialogTest.text(dialog, R.id.year_text));
	}

	@Test
	public void aBadStatusPageIsNotFetchedAgain() throws Exception {
		Activity screen = open();
		RadioServer.start().setBadPage(true);
		if (toldFirst) {
			Host.choose(screen, 0, R.string.audio_context_menu_track_info);
			// Waits up to about five seconds for the toast, delivering services in between.
			assertTrue(Host.await(() -> screen.getString(R.string.unable_to_get_track_info)
					.equals(ShadowToast.getTextOfLatestToast())));
		} else {
			assertEquals("", TrackInfoDialogTest.text(TrackInfoDialogTest.trackInfo(screen, 0), R.id.shoutcast_text));
			// Robolectric prepares a managed dialog only when it creates it, so the shown one goes
			screen.removeDialog(2);
		}
		RadioServer.start().setBadPage(false);
		// With the page good again the dialog has a title but an empty status text, so the page
		// was not fetched again after the bad one.
		Dialog dialog = TrackInfoDialogTest.trackInfo(screen, 0);
		assertTrue(TrackInfoDialogTest.text(dialog, R.id.title_text).length() > 0);
		assertEquals("", TrackInfoDialogTest.text(dialog, R.id.shoutcast_text));
	}
}
