/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time. The current playlist lives in a static field, so it outlives the service instance. Each
 * step records a PlaylistStatus both in a volatile field and in a private preferences file, and
 * the static helpers read the preference, so other components can check progress without a service
 * instance. Results go out as local broadcasts, and AudioService is told directly when a playlist
 * is loaded or expanded. A CANCEL intent is handled in onStartCommand, which flags the running
 * loader or expander, and the worker checks those flags before publishing a result.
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

public class Radio110936_PlaylistManager extends IntentService {
	
	// IntentService actions and extras
	static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110936.PlaylistManager.";
	/**
	 * Intents pick the operation by action: onHandleIntent compares against these strings, while
	 * CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extras read by onHandleIntent; the four resource-id extras name string-array resources used
	 * by EXPAND and default to 0 when absent.
	 */
	static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Constants for the status preference
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Status is stored under this key, in the preferences file whose name is ACTION_PREFIX without
	 * its final dot.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	// Broadcast actions and extras
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	
	// Member variables
	// Stuff for playlist handling
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so the playlist stays in memory after the service stops and is shared by
	 * setPlaylist, getPlaylist and the SAVE and EXPAND actions.
	 */
	private static Playlist sharedPlaylist; // Current playlist, kept in memory
	// Stuff for notifying
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Radio110936_PlaylistManager() {
		super("Radio110936_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for this service; without the max-age extra, onHandleIntent would fall
	 * back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio110936_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return result;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader and returns the playlist only when the load
	 * neither failed nor was cancelled and the age test passes, otherwise null. A cancelled or
	 * failed load that throws nothing leaves the status as the caller set it, LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is read before the load starts, so the age compares the loader's
                // timestamp with the moment the load began.
                long now = System.currentTimeMillis();
                
                loadTask.load(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    long age = (now - loadTask.timestamp);
                    // A max age of zero or less accepts the file whatever its timestamp.
                    if (maxAgeMillisecs <= 0) {
                        result = loadTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else if (age < 0 || age > maxAgeMillisecs) {
                        result = null;
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loadTask.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                result = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                result = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with a context; a missing key yields UNKNOWN, and valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the static playlist that a later SAVE or EXPAND works on.
	 */
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name. The success path sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns; a rejected input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
					loadTask.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent playlistSaved = new Intent();
	                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
	                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
	                playlistSaved.putExtra(EXTRA_FILENAME, fileName);
	                broadcastManager.sendBroadcast(playlistSaved);
	                
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save the status to a shared preference
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
    }
	
	/**
	 * The status extra comes from the field, so callers update the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
	
	// Static helpers for querying the service state
	
    static Playlist getPlaylist() {
        return sharedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result   = true;
        }

        return result;
    }
    
    /**
     * EXPANDING counts as loading as well, so this is true in both states.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result   = true;
        }

        return result;
    }
    
    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) { // Expanding counts as saving too
            result   = true;
        }

        return result;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any ongoing IO operations
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) { // Saving is never cancelled
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) { // Only cancel if still pending or running
        	expandTask.cancel();
        }

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so status readers see the load at
                // once.
                updateStatus(PlaylistStatus.LOADING);

                String fileName = null;
                // This one-day default applies only when the intent has no max-age extra.
                long maxAgeMillisecs = 86400000L; // one day

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    
                    // Check for cancellation before using the result
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getPlaylist get the new one.
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader failed or was cancelled without an exception.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else {
                    // A null or empty file name is reported as an error without any load attempt.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                String oldPlaylistId = null;
                // Expansion starts from the playlist currently in memory; with none, it ends in
                // ERROR_EXPANDING.
                Playlist oldPlaylist = sharedPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                if (oldPlaylist != null) {
                	oldPlaylistId = oldPlaylist.id; // Used in the error reports
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so saving can still be
                    // requested; savePlaylist then rejects the name with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); // Saving needs a non-empty filename
                    
                    // A CANCEL already received stops the expansion here, before any resources are
                    // read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        newPlaylist = oldPlaylist;
                        
                        if (newPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new expander takes the old id and title, and it is given the
                                // old author, category, description and image URL before it
                                // builds.
                                expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expandTask != null) {
                                    // Each id must name a string-array resource; getStringArray
                                    // throws Resources.NotFoundException for an id that names
                                    // none, such as the default 0.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copy the values of the old playlist
                                    expandTask.author = oldPlaylist.author;
                                    expandTask.category = oldPlaylist.category;
                                    expandTask.description = oldPlaylist.description;
                                    expandTask.imageUrl = oldPlaylist.imageUrl;
                                    
                                    newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    
                    // Check for cancellation before using the result
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    
                    if (newPlaylist != null) {
                        // Status EXPANDED is stored, AudioService is told, the static playlist is
                        // replaced and PLAYLIST_EXPANDED is sent before any save. The save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        // No playlist came out of expansion, for example because getResources
                        // returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // With no playlist in memory there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the static playlist; a missing file name or playlist ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
			else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then checks the tasks again.
                stopSelf();
            }
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
