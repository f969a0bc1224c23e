/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records its status both in
 * a volatile field and in SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers can query progress from other components. A loaded playlist is kept
 * in a static field that later EXPAND and SAVE intents read, and a successful expansion replaces
 * it. Cancel intents are acted on in onStartCommand on the main thread, which flags the service
 * and cancels the current loader or expander while the worker is still busy.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110944_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate and used for every broadcast, so results reach only receivers
	 * registered with the app's LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio110944_PlaylistManager() {
		super("Radio110944_PlaylistManager");
	}
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread is expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static so it outlives one service instance: a playlist stored by LOAD is still there for an
	 * EXPAND or SAVE handled after the service has stopped and been recreated.
	 */
	static private Playlist loadedPlaylist;

	/**
	 * Set only by a cancel request in onStartCommand and not cleared afterwards in this instance,
	 * so any LOAD or EXPAND it handles later reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to updateStatus; error and not-loaded broadcasts copy its name
	 * into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, which only runs when the age
	 * limit is above 0; without this extra the handler would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, 
				context,
				Radio110944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable; on cancel or failure the status is left as it was, normally LOADING. Example:
	 * with a limit of 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and
	 * STALE is recorded; a timestamp after now gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// Taken before load so the time spent reading the file does not count towards the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}

			long age = now - loader.timestamp;
			if (maxAgeMilliseconds > 0L) {
				if (age < 0 || age > maxAgeMilliseconds) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			playlist = loader.getPlaylist(this);

			updateStatus(PlaylistStatus.FRESH);
			
			// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text is always an enum name
	 * written by updateStatus, which valueOf needs or it throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			cw.getSharedPreferences("com.fenvanix.texasusa.Radio110944.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * onHandleIntent dispatches on these action strings; an intent with any other action is
	 * ignored.
	 */
	private final static String ACTION_LOAD =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.action.CANCEL";

	final static String EXTRA_FILENAME =
		"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECONDS =
		"com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID =
		"com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
		"com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String EXTRA_PLAYLIST_ID =
		"com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS =
		"com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

	/**
	 * Public so receivers outside this class can register for them with the local broadcast
	 * manager.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR =
		"com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.ERROR";

	private final static String PREF_STATUS = "STATUS";


	/**
	 * Builds the prefix shared by the action and broadcast names above; the extra names use a
	 * shorter prefix without the radio segment.
	 */
	public static String getPrefix() {
		return "com.fenvanix.texasusa." +
			"Radio110944" + ".PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Null or empty arguments record ERROR_SAVING and broadcast an error without touching the
	 * loader. Otherwise the loader field is replaced with one wrapping this playlist, so onDestroy
	 * and cancel act on the save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			
			updateStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();

			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			this.getSharedPreferences("com.fenvanix.texasusa.Radio110944.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must update the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left running so a save already under way is not interrupted;
	 * otherwise an active loader is marked cancelled, and a pending or running expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
							86400000L);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after loading so a cancel that arrived during the load overrides
				// whatever status loadPlaylist recorded.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()) )
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader itself failed.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver that immediately sends EXPAND
						// or SAVE finds the playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist already stored by LOAD or setLoadedPlaylist.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// Each extra is the ID of a string array resource; the four arrays go to expand in
				// the order files, titles, descriptions, track types.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// A null filename still passes this test because "".equals(null) is false, so with
				// the flag set savePlaylist later records ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;

				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.homepage = playlist.homepage;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;

							expanded = expander.expand(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
						}
					}
				}

				// Checked before recording EXPANDED so a cancel during expansion is reported
				// instead of success.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
				}

				if (expanded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the stored playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast, so a save failure arrives as a separate
					// error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is stored; if none is, savePlaylist records
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before earlier queued intents finish, so a
	 * cancel can reach a load or expansion in progress. The cancel intent is still passed to super
	 * and queued, but onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
