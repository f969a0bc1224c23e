/*
 * A background IntentService that loads, expands and saves one playlist, one queued intent at a
 * time. Every step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can query progress through readStatus and the isX helpers without holding
 * the service. Results go out as local broadcasts carrying the status, filename and playlist id. A
 * loaded or expanded playlist is stored in a static field that later ACTION_EXPAND and ACTION_SAVE
 * intents read, so those need an earlier successful load or setCurrentPlaylist call. Cancellation
 * arrives through onStartCommand and sets flags that the worker checks after loading or expanding.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110931_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names only; the EXTRA_ names use their own literal
	 * strings, so receivers must match those exactly.
	 */
	public static String getKeyPrefix() {
		return "com.fenvanix.texasusa.Radio110931.PlaylistManager.";
	}
	static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
	static final String BROADCAST_ERROR = getKeyPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Holds the loader for whichever load or save ran last; volatile because onStartCommand and
	 * onDestroy read it while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, in onStartCommand, so once cancelled it stays so for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the last updateStatus value; broadcasts copy it into EXTRA_STATUS and onDestroy
	 * reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance within the process; written by the
	 * loaded and expanded broadcast helpers and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;


	public Radio110931_PlaylistManager() {
		super("Radio110931_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent load = new Intent(ACTION_LOAD, null,
				context, Radio110931_PlaylistManager.class);
    	load.putExtra(EXTRA_FILENAME, playlistFilename);
    	load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return load;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; updateStatus only writes enum names, so valueOf gets
	 * a name it can parse.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.fenvanix.texasusa.Radio110931.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component with a
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	if (this.status != PlaylistStatus.SAVING) { // allow save to complete
	        // Marks a load or save still in progress as cancelled by writing the loader state
	        // directly; the expander below is cancelled whatever the status.
	        if (this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
	        	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
        	this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A null or empty filename skips the load entirely and reports ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Checked before the null test because a cancelled load also returns null;
					// this order makes it report CANCELLED_LOADING instead of "not loaded".
					if (cancelled || 
							(this.playlistFile != null && this.playlistFile.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// loader or expander cancelled
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastPlaylistNotLoaded(playlistFilename);
					} else {
						broadcastPlaylistLoaded(playlist, playlistFilename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a save can still be
					// requested; savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist expandedPlaylist;
					// Cancellation before expansion starts returns at once; the null assignment
					// only satisfies definite assignment of the final local.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, 
								titlesResId, descriptionsResId, trackTypesResId);
					}
					// Checked before the result so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The broadcast stores the expanded playlist as current before the
						// optional save, whose SAVING and SAVED statuses then overwrite EXPANDED.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation reaches a load or
		// expansion already running on the worker; the cancel intent still goes to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
            if (this.playlistFile != null) {
            	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } 
            if (this.playlistExpander != null) {
            	this.playlistExpander.cancel();
            }
			// Stopping the service leads to onDestroy, which cancels anything still pending.
			this.stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// A fresh loader per load replaces any loader left by an earlier save.
    	this.playlistFile = new Playlist.PlaylistLoader();
    	if (this.playlistFile != null) {
	    	try {
	    		// Captured before loading so the age is measured from when the load began.
	    		final long loadStartedTime = System.currentTimeMillis();
	    		this.playlistFile.load(this, filename);
	    		if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
	    			return null;
	    		}
	    		// Example: start 1,000,000 ms and file timestamp 900,000 ms give age 100,000 ms,
	    		// accepted under the one-day limit; a negative age (timestamp in the future)
	    		// counts as stale, and a max age of 0 or less disables the check.
	    		long ageMillisecs = loadStartedTime - this.playlistFile.timestamp;
	    		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
	    			// playlist is old
					updateStatus(PlaylistStatus.STALE);
					return null;
	    		}
	    		Playlist result = playlistFile.getPlaylist(this);
	    		updateStatus(PlaylistStatus.FRESH);
	    		// AudioService learns of the playlist before onHandleIntent broadcasts it.
	    		AudioService.onPlaylistLoaded(result);
	    		return result;
	    	} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return null;
	}

	// builds the expanded playlist from the given string array resources
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId) {
		final Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (this.playlistExpander == null) {
			return null;
		}
		// All four ids must name string array resources; getStringArray throws
		// Resources.NotFoundException otherwise, including for the default id 0.
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] trackTypes = resources.getStringArray(trackTypesResId);
		final Playlist.PlaylistExpander expander = this.playlistExpander;
		// Metadata is copied from the source playlist because the expander is built only from its
		// id and title.
		expander.author = playlist.author;
		expander.description = playlist.description;
		expander.category = playlist.category;
		expander.imageUrl = playlist.imageUrl;
		return expander.expand(files, titles, descriptions, trackTypes).build();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename ends here with ERROR_SAVING and no file
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// While this save runs, status is SAVING, which makes onDestroy leave this loader
		// uncancelled.
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null) {
			return;
		}
		try {
			this.playlistFile.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first so broadcasts built afterwards carry the new status; commit writes
	 * synchronously, so readStatus elsewhere sees it once this returns.
	 */
	private void updateStatus(PlaylistStatus s) {
		this.status = s;
		final SharedPreferences sharedPrefs = getSharedPreferences(
				"com.fenvanix.texasusa.Radio110931.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", s.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio110931_PlaylistManager.BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_STATUS, status.name());
	    if (filename != null) {
		    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio110931_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so any receiver calling getCurrentPlaylist gets this playlist.
		setCurrentPlaylist(playlist);
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio110931_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // Status lets receivers tell a stale file from a missing or unreadable one.
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_STATUS, status.name());
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio110931_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the current playlist with the expanded one, which a later ACTION_SAVE will
		// write.
		setCurrentPlaylist(playlist);
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio110931_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sent only after a save that did not throw; failures go through broadcastError instead.
	    broadcast.putExtra(Radio110931_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(broadcast);
	}

}
