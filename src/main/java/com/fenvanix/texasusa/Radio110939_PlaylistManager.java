/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load reads a
 * playlist file through PlaylistLoader and rejects it when too old, expand rebuilds the current
 * playlist from four string-array resources through PlaylistExpander and can then save it, and
 * save writes the current playlist to a file. The current playlist is a static field, so expand
 * and save need an earlier successful load or setCurrentPlaylist. Each step stores its status in
 * memory and in SharedPreferences, where the static is* helpers read it, and results go out as
 * local broadcasts. Cancel intents act at once in onStartCommand through volatile fields.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvanix.texasusa.Playlist.PlaylistExpander;
import com.fenvanix.texasusa.Playlist.PlaylistLoader;
import com.fenvanix.texasusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by local broadcasts.
 */
public class Radio110939_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and threads; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save, which end with an error status when it is
	 * null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * flag them while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
	 * broadcast put its name in their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; the load branch tests it after loading, the expand branch before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Radio110939_PlaylistManager() {
		super("Radio110939_PlaylistManager");
	}

	/**
	 * The action and broadcast names below begin with NAME_PREFIX, which getActionPrefix hands
	 * out; the extra keys use a different prefix.
	 */
	private static final String PREFS_NAME = "com.fenvanix.texasusa.Radio110939.PlaylistManager",
			NAME_PREFIX = "com.fenvanix.texasusa.Radio110939.PlaylistManager.";

	// actions
	private static final String ACTION_LOAD = "com.fenvanix.texasusa.Radio110939.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.fenvanix.texasusa.Radio110939.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.fenvanix.texasusa.Radio110939.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.fenvanix.texasusa.Radio110939.PlaylistManager.action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.texasusa.Radio110939.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.texasusa.Radio110939.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.fenvanix.texasusa.Radio110939.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.texasusa.Radio110939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_ERROR = "com.fenvanix.texasusa.Radio110939.PlaylistManager.broadcast.ERROR";

	// extras
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// used to create the intent and pass to startService
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio110939_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a file with any timestamp
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, since an expand intent can end with a save; these
	 * checks read the stored status, so callers need no reference to the service.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// reads the last status stored in SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Gives UNKNOWN when nothing is stored yet; the stored string must be a PlaylistStatus
			// constant name, as setStatus writes, or Enum.valueOf throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// obtain an instance of the local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86,400,000 ms (24 hours) when the intent has no max-age extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result: the flag from onStartCommand, a loader marked
				// cancelled, or an expander still held from an earlier expand on this instance all
				// give CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result == null) {
					// broadcasting that no playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or still LOADING when the loader reported failure without an
					// exception.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (result != null) {
					// broadcasting that the playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null, curPlaylist = null;
				curPlaylist = currentPlaylist;
				String playlistId = null;
				// Without a current playlist the expand stops with ERROR_EXPANDING and an error
				// broadcast carrying neither filename nor id.
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = curPlaylist.id;
				// Missing ids default to 0; Resources.getStringArray throws
				// Resources.NotFoundException for an id naming no string array, so all four extras
				// are needed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an empty filename disables the save whatever the flag; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked only before expanding; a cancel arriving during expand reaches the
				// expander through cancel() and is caught by the test after it.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
					return;
				} else if (curPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(curPlaylist.id, curPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId), descriptions = res
									.getStringArray(descriptionsResId), trackTypes = res
									.getStringArray(trackTypesResId);
							// The expander gets only id and title from its constructor, so the
							// remaining metadata is copied before expand runs.
							expander.description = curPlaylist.description;
							expander.category = curPlaylist.category;
							expander.imageUrl = curPlaylist.imageUrl;
							expander.author = curPlaylist.author;
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander gives CANCELLED_EXPANDING even if a result was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService hears first, and currentPlaylist is replaced before
					// sendBroadcast, so a receiver calling getCurrentPlaylist sees the expanded
					// playlist.
					AudioService.onPlaylistExpanded(result);

					// broadcasting that the playlist has been expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs in this same handler call, moving the status from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					// broadcasting that the playlist could not be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; a null playlist
				// or filename ends in ERROR_SAVING.
				Playlist curPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(curPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while queued
		// intents wait for the worker, so cancel acts here to reach work already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// stop loading and/or expanding
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// super.onStartCommand still queues this cancel intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone, so a save in progress is not cancelled; running
		// or pending loads and expansions are.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// if maxAgeMillis > 0 and age < 0 or age > maxAgeMillis, don't load
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis(), age;
				loader.load(Radio110939_PlaylistManager.this, filename);
				if (loader.isCancelled()) {
					// cancelled
					return result;
				} else if (loader.isFailed()) {
					// failed
					return result;
				}
				age = start - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a file timestamp 48 hours before
				// start, age is 172,800,000, so STALE and null; a timestamp after start gives a
				// negative age, also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// notify the AudioService of the loaded playlist
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist curPlaylist) {
		currentPlaylist = curPlaylist;

	}

	private void savePlaylist(Playlist curPlaylist, String filename) {
		if (curPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This loader replaces the loader field; onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new PlaylistLoader(curPlaylist);
			if (loader != null) {
				try {
					loader.save(Radio110939_PlaylistManager.this, filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcasting that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// keeps the status in memory and stores it in SharedPreferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	// when loading, expanding or saving the playlist fails or is cancelled
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so callers set the failure or cancel status first; filename
		// and id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		// Null until a load, expand or setCurrentPlaylist supplies a playlist.
		return currentPlaylist;
	}

}
