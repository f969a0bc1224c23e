/*
 * Opens Radio110930 directly and waits until audio plays and the cache has no entry for the song
 * file. It then tests three jobs of that screen. Sharing is read from the ACTION_SEND intent the
 * screen starts. Sound setting is driven by calling onRequestPermissionsResult as if storage
 * permission had been granted. The cache index test downloads the song, then has a second
 * AudioCacheService read the saved index back.
 */
package com.fenvanix.texasusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Radio110930's share, sound setting and offline cache index jobs. */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneCacheTest {
	private static final String SONG = "http://localhost:8931/files/song.mp3";
	private Radio110930 screen;

	@Before
	public void open() {
		Host.boot();
		AudioCacheService.registerCache(CacheItem.SHARED_CACHE, null);
		screen = Robolectric.buildActivity(Radio110930.class,
				new Intent(RuntimeEnvironment.getApplication(), Radio110930.class)).setup().get();
		assertTrue(Host.await(() -> Host.audio.isPlaying() && Host.cache.hasItem(SONG) == false));
	}

	/**
	 * Each call consumes the next started activity, so it must follow exactly one share.
	 */
	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() {
		shadowOf(screen).clickMenuItem(R.id.share);
		// The text is "Listening to", then the track title and its URL. The options menu shares
		// the playing live stream, and the context menu shares the row's track.
		assertEquals("Listening to Texas Live http://localhost:8931/live", shared());
		Host.choose(screen, 1, R.string.audio_context_menu_share);
		assertEquals("Listening to Hill Country Song " + SONG, shared());
	}

	/** The sound flow after its permission was granted, for the track at the row. */
	private void grantSound(int type, int row) throws Exception {
		// The private pendingPermAction field holds the row the flow acts on, set here as a real
		// permission request would set it. The request code is the sound type: 1 for ringtone, 2
		// for notification and 3 for alarm, as the toasts in the refusal test confirm.
		java.lang.reflect.Field pending = Radio110930.class.getDeclaredField("pendingPermAction");
		pending.setAccessible(true);
		pending.setInt(screen, row);
		screen.onRequestPermissionsResult(type, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Host.run();
	}

	@Test
	public void eachSoundTypeIsSetFromAFile() throws Exception {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < types.length; i++) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
			// Request codes start at 1 while the arrays start at 0, so i + 1 picks the matching
			// type.
			grantSound(i + 1, 1);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
			assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "song.mp3").length() > 0);
		}
	}

	@Test
	public void soundsAreRefusedForLiveStreamsAndWithoutStorage() throws Exception {
		// Row 0 is the live stream, which is refused before storage is looked at.
		grantSound(2, 0);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		grantSound(3, 1);
		assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// Row -1 matches no track, yet the storage message still comes, so that check is reached
		// without a valid row.
		grantSound(1, -1);
		assertEquals("No external storage to set the ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheIndexIsSavedAndLoadedAgain() {
		Host.choose(screen, 1, R.string.audio_context_menu_download);
		// The index file under getFileStreamPath(SHARED_CACHE) must exist before a second service
		// can load it.
		assertTrue(Host.await(() -> Host.cache.isCached(SONG) && screen.getFileStreamPath(CacheItem.SHARED_CACHE).exists()));
		String path = Host.cache.getItemPath(SONG);
		AudioCacheService.registerCache(CacheItem.SHARED_CACHE, null);
		// The fresh service can find the song only through the saved index, and it must see the
		// same state and file path.
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.selectCache(CacheItem.SHARED_CACHE);
		assertTrue(Host.await(() -> again.isCached(SONG)));
		assertEquals(CacheItem.CacheState.DOWNLOADED, again.getCacheItem(SONG).state);
		assertEquals(path, again.getCacheItem(SONG).fileName);
	}
}
