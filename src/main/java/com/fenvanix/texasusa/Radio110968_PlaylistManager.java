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

// Loads, expands and saves playlists on the IntentService worker thread.
// Results and errors are reported to activities through local broadcasts.
public class Radio110968_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110968.PlaylistManager.";	// prefix of actions and broadcasts
	private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.";				// prefix of intent extras
	private static final String PREFS_NAME = "com.fenvanix.texasusa.Radio110968.PlaylistManager";		// shared preferences holding the status

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;			// current loaded playlist, if any
	
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;	// in-progress loader or saver
    private volatile Playlist.PlaylistExpander expander;			// in-progress expander
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// current status of a playlist load, expand or save
	/**
	 * Set only when an ACTION_CANCEL_PLAYLIST intent arrives in onStartCommand.
	 */
	private volatile boolean cancelled;								// has activity requested action be cancelled?

	private LocalBroadcastManager broadcastManager;			// for sending local broadcasts
	
	public Radio110968_PlaylistManager() {
		super("Radio110968_PlaylistManager");	// name of the worker thread
	}
	
	// Create an intent for loading a playlist, with no maximum age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio110968_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, unlike the one day used when the extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means no maximum age
		return loadIntent;		
	}

	// Load the playlist; returns null if it could not be loaded, was cancelled or is too old
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {				
			try {
				// Taken before loading, so time spent reading the file does not count towards the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Status is left as the caller set it; onHandleIntent checks
					// loader.isCancelled() itself.
					return playlist;		// loading was cancelled or had an error
				}
				
				// Check whether playlist is too old
				long ageMillis = now - loader.timestamp;
		    	// A maxAgeMillis of 0 or less skips the check. With one day (86400000) and a file
		    	// saved 25 hours ago, the age is 90000000 and the playlist is stale. A negative
		    	// age means the timestamp is in the future, and that also counts as stale.
		    	if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
		    		setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Checks passed, so create the playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {	// no existing playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Action used to load a saved playlist. Specify filename of the playlist to load.
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	// data for actions
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Action used to expand the current playlist.
	// Optionally also saves the expanded playlist to EXTRA_FILENAME.
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// Resource IDs of the string arrays used for expanding
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";				
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	
	// Action to save the current playlist to the given filename
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	// Action to cancel an in-progress load or expand, sent as a command to the service
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Save the given playlist to the given file
	private void savePlaylist(Playlist saveThisPlaylist, String filename) {
		// Rejected before SAVING is set, so the stored status goes straight to ERROR_SAVING.
		if ((saveThisPlaylist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);	// must have a playlist and filename
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is reused for saving, so cancel and onDestroy reach the saver too;
		// onDestroy leaves it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(saveThisPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast playlist saved
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(loadedIntent);
			return;
		} catch (IOException e) {
				e.printStackTrace();
		}			
			
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null);
	}
	
	// Keep the status in memory and persistently in shared preferences, so other components can read it.
	private void setStatus(PlaylistStatus statusSet) {
		// The in-memory value feeds EXTRA_STATUS in broadcasts. The stored copy is for other
		// components.
		status = statusSet;
		SharedPreferences sharedPrefs = 
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (sharedPrefs != null) {
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	if (editor != null) {
	    		editor.putString(STATUS_PREF_KEY, statusSet.name());	// save persistently
	    		// commit writes synchronously, so the stored status is already readable when the
	    		// following broadcast goes out.
	    		editor.commit();
	    	}
	    }		
	}
	
	private static final String STATUS_PREF_KEY = "STATUS";	// SharedPreferences key
	
	// Broadcast playlist related errors to activities
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	// data for broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";			// use to send a status string
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError to report
		// the right reason.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Broadcast when expanding completes.
	// Extras: EXTRA_PLAYLIST_ID.
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Broadcast when load completes.
	// Extras: EXTRA_FILENAME, EXTRA_PLAYLIST_ID.
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Broadcast when playlist was not able to be loaded.
	// Extras: EXTRA_STATUS, EXTRA_FILENAME.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast when playlist has been saved.
	// Extras: EXTRA_FILENAME.
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Get the status from shared preferences, so it can be read without a running service.
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;	// default
    	SharedPreferences sharedPrefs = 
        	context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (sharedPrefs != null) {
	    	if (sharedPrefs.contains(STATUS_PREF_KEY)) {
	    		// Stored strings come only from setStatus as enum names. Renaming a PlaylistStatus
	    		// constant would make an older stored value throw IllegalArgumentException here.
	    		result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
    	
    	return result;	// UNKNOWN if no status saved yet
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, not the field, so they work from activities without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	   	 PlaylistStatus status = getStoredStatus(context);
	   	 return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Lifecycle methods, called by platform during normal operation.
    
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcastManager is set before the first
		// use.
		broadcastManager = LocalBroadcastManager.getInstance(this);	// retrieve local broadcast manager
	}
	
	// Stop an unfinished load or expand; a save is left to complete.
	@Override
	public void onDestroy() {	
		// The expander below is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {	
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {	
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();	// allow parent to perform clean up
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        // All actions run one at a time on the single worker thread, so a load, an expand and
	        // a save never overlap.
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // 86400000 = 24 * 60 * 60 * 1000.
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day by default
	            Playlist playlist;
	            if ((filename == null) || ("".equals(filename))) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);	// must have filename set
	            } else {
	            	playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation wins over a result. A playlist loaded just before cancelling is
	            	// not made current, although loadPlaylist has already passed it to
	            	// AudioService.
	            	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {	
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		// Broadcast playlist loaded, so activities can update their user interface
	            		if (playlist != null) {
		            		Intent loadedIntent = new Intent();
	            	        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	        // Updated before the intent goes to broadcastManager, so receivers
	            	        // calling getCurrentPlaylist see the new playlist.
	            	        currentPlaylist = playlist;
        		        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
						    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
	            		}
	            	} else {	// load failed e.g. due to file not found or playlist too old
	            		Intent loadedIntent = new Intent();
            	        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        // This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
            	        // LOADING if the loader reported an error without throwing.
            	        loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
	            	}
	            	return;
	            }
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a later setCurrentPlaylist does not change the
				// playlist during expansion.
				Playlist expandThisPlaylist = currentPlaylist;
				if (expandThisPlaylist != null) {
					String expandThisPlaylistID = expandThisPlaylist.id;	// needed for broadcasts
					// The IDs default to 0. getStringArray throws Resources.NotFoundException for
					// 0, so senders must set all four.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);	// only if saving after expanding
					// A null filename passes this test. If the save flag is set, savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					Playlist expandedPlaylist = null;		// playlist that is the result, or null if error
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandThisPlaylist.id);
						return;
					} else if (expandThisPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(expandThisPlaylist.id, expandThisPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesID);
								String[] titles = resources.getStringArray(titlesID);					
								String[] descriptions = resources.getStringArray(descriptionsID);	
								String[] trackTypes = resources.getStringArray(trackTypesID);
							
								// copy settings from the playlist being expanded
								expander.description = expandThisPlaylist.description;
								expander.author = expandThisPlaylist.author;
								expander.category = expandThisPlaylist.category;
								expander.imageUrl = expandThisPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

				// Cancelled while expanding
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandThisPlaylistID);
				} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
		
				    	// Replace the current playlist with the expanded one and broadcast it
					    if (expandedPlaylist != null) {
					    	Intent loadedIntent = new Intent();
			    	        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // Made current before the broadcast, as after a load.
			    	        currentPlaylist = expandedPlaylist;
			    	        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    	        broadcastManager.sendBroadcast(loadedIntent);
						}
					
						// Save the playlist if needed.
						if ((expandedPlaylist != null) && saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so a save failure is
							// reported separately and the expanded playlist stays current.
							savePlaylist(expandedPlaylist, filename);				
						}
					} else {	// not cancelled, but nothing was expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandThisPlaylistID);
					}
				} else {	// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
	           return;
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	            return;
	        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	            // handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
				// Handled here on the main thread rather than in the queue, so the cancel reaches
				// a running job instead of waiting behind it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// With no start ID this stops the service even with intents still queued, and
				// onDestroy then stops the loader and expander.
				stopSelf();	// stop the service
			}
		}			
		// The parent still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
