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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110942_PlaylistManager extends IntentService {
	/**
	 * Status, action and broadcast names share this prefix; the preference file name is derived
	 * from it too.
	 */
	private static final String PREFIX = "com.fenvanix.texasusa.Radio110942.PlaylistManager.";
	/**
	 * Extras use their own prefix without the class name; PLAYLIST_ID spells out the same prefix
	 * in full.
	 */
	private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.extra.";
	private static final String ACTION_BASE = "action.";
	private static final String BROADCAST_BASE = "broadcast.";
	private static final String ERROR_BASE = "ERROR";
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String PREF_FILE_NAME = PREFIX.substring(0, PREFIX.length() - 1);	// drop the trailing '.'
	private static final String STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;	// one day

	public static final String ACTION_LOAD = PREFIX + ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = PREFIX + ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = PREFIX + ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = PREFIX + ACTION_BASE + "CANCEL";
	public static final String BROADCAST_ERROR = PREFIX + BROADCAST_BASE + ERROR_BASE;
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + BROADCAST_BASE + PLAYLIST_LOADED;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + BROADCAST_BASE + PLAYLIST_NOT_LOADED;
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + BROADCAST_BASE + PLAYLIST_EXPANDED;
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + BROADCAST_BASE + PLAYLIST_SAVED;
	public static final String PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, in onStartCommand; once cancelled, this instance stays cancelled
	 * until it is destroyed.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader ioTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio110942_PlaylistManager() {
		super("Radio110942_PlaylistManager");
	}
	
	/**
	 * Creates an intent for requesting that a playlist be loaded from a file
	 * using the app's private files area, without any limit on the age of
	 * the file.
	 * 
	 * @param context The current application context.
	 * @param fileName The simple file name which we expect to find in the app's
	 * private files area.
	 * @return The intent to be passed to {@link android.content.Context#startService(Intent)}
	 * to start the service and get the playlist loading process started.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio110942_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Reads the named file in the app's private files area and attempts to parse
	 * the playlist contained therein.  The parsed playlist is handed to the
	 * audio service.
	 * 
	 * @param fileName The simple file name which we expect to find in the app's
	 * private files area.
	 * @param maxAge The maximum age (in milliseconds) of the file.  Use this to
	 * force freshness.  To accept the age of the file, set this value to 0.
	 * @return The playlist loaded from the named file or null if the file was
	 * missing, corrupt or too old.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		ioTask = new Playlist.PlaylistLoader();
		if (ioTask != null) {
			try {
				long startedAt = System.currentTimeMillis();
				ioTask.load(this, fileName);
				if (!ioTask.isFailed() && !ioTask.isCancelled()) {
					// For example, with maxAge 86400000 and a file loaded 90000000 ms before
					// startedAt, age exceeds maxAge and the playlist is stale. A negative age,
					// from a timestamp after startedAt, is also treated as stale.
					long age = startedAt - ioTask.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A stale file is never parsed, so the method returns null with status
						// STALE.
						playlist = ioTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Fetches an enumerated value which reflects the current status of the
	 * playlist loading/expanding process.
	 * 
	 * @param context The context used to access shared preferences.
	 * @return An enumerated value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS)) {
			// valueOf throws if the stored name matches no constant, so renaming PlaylistStatus
			// constants breaks values already saved.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Provides access to the private prefix string for use from other classes. */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/** Allows other classes to put a playlist of their creation into effect. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Writes  the given playlist out to a private file using the given filename. */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistLoader(playlist);
			if (ioTask == null) {
				return;
			}
			try {
				ioTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Keeps the in-memory field for broadcasts and a persisted copy for readStatus in other
	 * components. commit() writes synchronously, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Fetches the most recent playlist handled by the service. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone when status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (ioTask != null)) {
			if (ioTask.isLoading() || ioTask.isSaving()) {
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = "";
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents that omit the extra get the one-day default, unlike createLoadIntent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// If cancellation arrived while loading, a successfully parsed playlist is
					// neither published nor announced.
					if (!cancelled && ((ioTask == null) || !ioTask.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers calling getCurrentPlaylist see
								// this playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING or FRESH, as set by
							// loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					String filesId;
					String titlesId;
					String descriptionsId;
					String tracktypesId;
					String playlistId = playlist.id;
					// The caller must supply all four resource ids; a missing extra becomes 0,
					// which no string-array resource has.
					filesId = String.valueOf(intent.getIntExtra(EXTRA_FILES_RES, 0));
					titlesId = String.valueOf(intent.getIntExtra(EXTRA_TITLES_RES, 0));
					descriptionsId = String.valueOf(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0));
					tracktypesId = String.valueOf(intent.getIntExtra(EXTRA_TRACKTYPES_RES, 0));
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfter = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					// Checked before reading resources, so a cancel that is already pending skips
					// all the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(Integer.parseInt(filesId));
								String[] titles = res.getStringArray(Integer.parseInt(titlesId));
								String[] descriptions = res.getStringArray(Integer.parseInt(descriptionsId));
								String[] tracktypes = res.getStringArray(Integer.parseInt(tracktypesId));
								newPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist is reported as ERROR_SAVING by savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy
		// with earlier work. Setting the flags here lets that running work see the cancel.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (ioTask != null) {
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
