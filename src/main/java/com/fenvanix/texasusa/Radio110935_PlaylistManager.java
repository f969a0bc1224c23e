/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's status is
 * written to a private SharedPreferences entry, so the static helpers can poll progress without a
 * service instance. onHandleIntent picks the work by action. LOAD reads a file through
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from four resource string
 * arrays, starting from the static lastPlaylist. SAVE writes lastPlaylist to a file. Results go
 * out as local broadcasts, and failures go through broadcastError, which carries the current
 * status name. Cancellation arrives in onStartCommand, which sets volatile flags and cancels the
 * live loader or expander that the worker checks.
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

public class Radio110935_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file: readStatus and setStatus drop the trailing dot to
	 * form it.
	 */
	private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110935.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.";
	/**
	 * Holds the enum name() written by setStatus.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Keys for startService() actions and extras
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Keys for broadcast extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Broadcast messages to send
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";   
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";   
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";   
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Replaced on the worker thread for each request and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL in onStartCommand; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE both work from it.
	 */
	private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Returns a playlist only when the file loads and is fresh; otherwise null, with status STALE,
     * NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled or failed without
     * an exception.
     */
    private Playlist loadPlaylist(String filename, long minTimeMillisToGoStale) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
			    long now = System.currentTimeMillis();

		    	// Load from disk if the file exists
		    	loader.load(this, filename);
		    	
		    	if (!loader.isCancelled() && !loader.isFailed()) {
		    		// File time exists; determine if it's stale
		    		long fileTime = loader.timestamp;
				    long age = now - fileTime;
				    // A limit of 0 or less skips the age check. Example: limit 86,400,000 and a
				    // file written 90,000,000 ms ago gives age > limit, so STALE and null. A
				    // negative age (timestamp in the future) also counts as stale.
				    if (minTimeMillisToGoStale > 0 && (age < 0 || age > minTimeMillisToGoStale)) {
						setStatus(PlaylistStatus.STALE);
				    } else {
				    	playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				    	// AudioService hears of the playlist before the caller broadcasts
				    	// PLAYLIST_LOADED.
				    	AudioService.onPlaylistLoaded(playlist);
				    }
		    	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
    }

    public Radio110935_PlaylistManager() {
        super("Radio110935_PlaylistManager");
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setLastPlaylist(Playlist playlist) {
	    lastPlaylist = playlist;
	}
    
    /**
     * These helpers read the persisted status, not the field, so callers need only a context.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	boolean loadingOrExpanding = false;
		status = readStatus(context);
		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	boolean savingOrExpanding = false;
		status = readStatus(context);
		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
    }

    /**
     * A max age of 0 disables the staleness check; without this extra, onHandleIntent defaults to
     * one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio110935_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent, so the manager is ready for every broadcast.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that a CANCEL or onDestroy during the save reaches this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
			    try {
					// Save to disk
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	    			Intent done = new Intent();
	    			done.setAction(PLAYLIST_SAVED);
	    			done.addCategory(Intent.CATEGORY_DEFAULT);
	    			done.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(done);
	    			saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist present in the filename provided
                setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Default of 86,400,000 ms is 24 hours.
		        long minTimeMillisToGoStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			        return;
		        }
			    Playlist playlist = loadPlaylist(filename, minTimeMillisToGoStale);
				// Any cancel signal outranks a successfully loaded playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
				} else if (playlist != null) {
	    			Intent done = new Intent();
	    			done.setAction(PLAYLIST_LOADED);
	    			done.addCategory(Intent.CATEGORY_DEFAULT);
	    			lastPlaylist = playlist;
	    			done.putExtra(EXTRA_FILENAME, filename);
    				done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(done);
	    		} else {
	    			Intent done = new Intent();
	    			done.setAction(PLAYLIST_NOT_LOADED);
	    			done.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
	    			done.putExtra(EXTRA_STATUS, status.name());
	    			done.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(done);
	    		}
            } else if (ACTION_EXPAND.equals(action)) {
                // Load/expand the playlist.
            	setStatus(PlaylistStatus.EXPANDING);
		        // EXPAND needs a prior LOAD or setLastPlaylist; otherwise it fails with
		        // ERROR_EXPANDING.
		        Playlist playlist = lastPlaylist;
		        if (playlist == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			        return;
		        }
		        Playlist newPlaylist = null;
		        String playlistId = playlist.id;
		        // The IDs default to 0, and getStringArray throws Resources.NotFoundException for
		        // an unknown ID, so callers must supply all four.
		        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Only an empty filename turns saving off here; savePlaylist rejects a null one.
		        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        if (cancelled) {
		        	newPlaylist = null;
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, playlist.id);
		        } else {
		        	Resources res = getResources();
		        	if (res != null) {
			        	// Title and id come through the constructor; the other metadata is copied
			        	// before expand(), and the arrays go in the order files, titles,
			        	// descriptions, track types.
			        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        	if (expander != null) {
					    	String[] files = res.getStringArray(filesResID);
					    	String[] titles = res.getStringArray(titlesResID);
					    	String[] descriptions = res.getStringArray(descriptionsResID);
					    	String[] trackTypes = res.getStringArray(trackTypesResID);
				        	expander.author = playlist.author;
				        	expander.category = playlist.category;
				        	expander.description = playlist.description;
				        	expander.imageUrl = playlist.imageUrl;
			            	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        		}
		        	}
		        }
			    // This status is only possible here if the early cancelled branch ran, so the
			    // error is not broadcast twice.
			    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
			        // Cancellation before expanding was already reported above
			    } else if (expander != null && expander.isCancelled()) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
			    } else if (newPlaylist == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
				} else {
			        // Order: notify AudioService, replace lastPlaylist, broadcast
			        // PLAYLIST_EXPANDED, then optionally save newPlaylist.
			        setStatus(PlaylistStatus.EXPANDED);
	                AudioService.onPlaylistExpanded(newPlaylist);
	    			if (newPlaylist != null) {
		    			Intent expanded = new Intent();
		    			expanded.setAction(PLAYLIST_EXPANDED);
		    			expanded.addCategory(Intent.CATEGORY_DEFAULT);
		    			// A later SAVE then writes the expanded playlist.
		    			lastPlaylist = newPlaylist;
		    			expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    			broadcastManager.sendBroadcast(expanded);
	    			}
		    		if (saveAfterExpanding) {
		    			savePlaylist(newPlaylist, filename);
		    		}
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Save the expanded playlist
                setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load or expand left in lastPlaylist.
            	Playlist playlist = lastPlaylist;
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
        		if (loader != null) {
        			// Setting the state directly makes isCancelled() true for the checks in
        			// onHandleIntent.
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

    @Override
	public void onDestroy() {
    	// A loader still loading is cancelled, but not while status is SAVING, so a save in
    	// progress is left to finish.
    	if (status != PlaylistStatus.SAVING && loader != null && 
    			(loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && 
    			(expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			edit.putString(PREF_STATUS, status.name());
    			// commit() writes synchronously, so a readStatus right after sees the new value.
    			edit.commit();
    		}
    	}
    }
    
    /**
     * EXTRA_STATUS carries the status set just before this call; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorMessage = new Intent();
    	errorMessage.setAction(ERROR);
    	errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
    	errorMessage.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorMessage.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(errorMessage);
    }

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
}
