/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step records its progress with setStatus, which keeps it in a
 * volatile field and commits it to private shared preferences, so the static getStatus helpers can
 * read it from other components. The static currentPlaylist is shared by every instance: a
 * successful load or expand replaces it, and expand and save read it, so they need a prior load or
 * a setCurrentPlaylist call. Cancellation arrives on the main thread through onStartCommand, which
 * sets flags that the worker thread checks between steps.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110937_PlaylistManager extends IntentService {
	
	/* Public constants */
	
	/**
	 * Prefix of the action and broadcast names used by this service.
	 * Without the trailing dot it is also the name of the shared preferences
	 * that hold the service status.
	 */
	static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110937.PlaylistManager.";

	/* Private constants */

    /**
     * The parameter to the '@see onStartCommand(...)' callback for cancellation.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The parameter to the '@see onHandleIntent(...)' callback for loading the playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * The parameter to the '@see onHandleIntent(...)' callback for expanding the playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * The parameter to the '@see onHandleIntent(...)' callback for saving the playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/* Package scope constants */

	/**
	 * Value = {@value #BROADCAST_PLAYLIST_LOADED}
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Value = {@value #BROADCAST_PLAYLIST_NOT_LOADED}
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Value = {@value #BROADCAST_PLAYLIST_EXPANDED}
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Value = {@value #BROADCAST_PLAYLIST_SAVED}
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Value = {@value #BROADCAST_ERROR}
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
	 * Value = {@value #EXTRA_FILES_RES_ID}
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Value = {@value #EXTRA_TITLES_RES_ID}
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Value = {@value #EXTRA_DESCRIPTIONS_RES_ID}
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Value = {@value #EXTRA_TRACK_TYPES_RES_ID}
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Value = {@value #EXTRA_FILENAME}
	 */
	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

	/**
	 * Value = {@value #EXTRA_PLAYLIST_ID}
	 */
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Value = {@value #EXTRA_STATUS}
	 */
	static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

	/**
	 * Value = {@value #EXTRA_MAX_AGE_MILLISECS}
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Value = {@value #EXTRA_SAVE_AFTER_EXPANDING}
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* Private static members */

	private static Playlist currentPlaylist;

	/* Private volatile instance members */

	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread. Both loading and savePlaylist replace it, so
	 * a cancel reaches whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts read it for EXTRA_STATUS
	 * instead of reading the preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Private non-volatile instance members */
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Default constructor
	 */
	public Radio110937_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio110937_PlaylistManager");
	}
	
	/**
	 * Externally-callable method to create an Intent to load the playlist specified by <code>filename</code>
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so any saved timestamp is
        // accepted. An intent without this extra would fall back to one day in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Load the playlist specified by <code>filename</code>
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing or unreadable, and also when the loader
		// reports failure or cancellation. In those last two cases no status is set here, so the
		// caller's LOADING remains.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Check the age
				long now = System.currentTimeMillis();
				loader.load(this, filename);
                if(!loader.isFailed() && !loader.isCancelled()) {
                    // The age is measured from the time taken before load. Example: with
                    // maxAgeMillisecs of 86,400,000 (one day) and a timestamp 25 hours old, the
                    // age is 90,000,000, which is greater, so the result is STALE. A future
                    // timestamp gives a negative age and is also STALE. A max age of 0 or less
                    // skips the check.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Only a playlist that passes the age check is passed to AudioService and
                        // marked FRESH.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
			} catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Get the saved status of the PlaylistManager.
	 * @param context
	 * @return The playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name is ACTION_PREFIX without its trailing dot, and it has to match
		// setStatus. The stored value is an enum name under the key "STATUS", and UNKNOWN is
		// returned when nothing has been written yet.
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the source for a later expand or save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with the
		// filename in the error broadcast. Otherwise a loader wrapping the playlist writes it, and
		// on success SAVED is set before PLAYLIST_SAVED is sent.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader points onDestroy and a cancel request at this save
			// instead of an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ie) {
					ie.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first and then committed synchronously. Once this returns, getStatus in
	 * another component sees the new value, and the worker thread blocks for the write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the most recent setStatus call even from another
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Create the local broadcast manager
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left running so the file write can finish. A running load
		// is cancelled by setting its state directly, and an expander is cancelled only while it
		// is pending or running.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is published before the filename is validated, so observers see the load
				// as started at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
				Playlist playlist;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if((playlist = loadPlaylist(filename, maxAgeMillisecs)) == null && !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;		
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Any cancel (the service flag, the loader or the expander) turns the load
					// into CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a later setCurrentPlaylist cannot change the source
				// during expansion. The error broadcasts below use this source's id.
				Playlist source = currentPlaylist;
				if(source != null) {
					String errorPlaylistId = source.id;
					// Each array resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save the expanded playlist afterwards if saving was requested and the filename is not empty
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started stops here and returns early.
                    if(cancelled) {
                        expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                        return;
                    } else if(source != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander starts from the source id and title and copies its
							// image, author, description and category. It then expands the four
							// parallel resource arrays and builds a new playlist.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if(expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.imageUrl = source.imageUrl;
								expander.author = source.author;
								expander.description = source.description;
								expander.category = source.category;
								Playlist.PlaylistExpander builder = expander.expand(fileNames, titles, descriptions, trackTypes);
								expandedPlaylist = builder.build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built after a
					// cancel is never published.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else if(expandedPlaylist != null) {
						// Order on success: EXPANDED, AudioService is notified, the result becomes
						// currentPlaylist, EXPANDED is broadcast with its id, and then an optional
						// save moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						// No result and no cancel gives ERROR_EXPANDING with the source playlist
						// id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; savePlaylist sets SAVING again before
				// writing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
	}

    /**
     * Handles a cancellation request at once, on the main thread, instead of
     * waiting for the queued intents to be handled.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each startService call, before the intent is queued. A
        // cancel sets the instance flag, cancels any running loader or expander so the worker's
        // checks see it, and asks the service to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; when it reaches onHandleIntent,
        // that method does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
