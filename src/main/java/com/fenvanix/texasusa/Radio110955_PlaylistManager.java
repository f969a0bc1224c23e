/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the work from the action string of each incoming Intent. Each step records its
 * progress as a PlaylistStatus in a field and in private SharedPreferences, so static helpers such
 * as isLoading can read it without a service instance. Listeners get results as local broadcasts
 * that carry file name, playlist id or status extras. The static currentPlaylist holds the latest
 * loaded or expanded playlist, which expand and save work from. A CANCEL intent is handled in
 * onStartCommand, before queued work runs, by flagging the loader and expander that the worker
 * checks between steps.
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

public class Radio110955_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110955.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "com.fenvanix.texasusa.Radio110955.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent puts 0, so its intents skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy write these from the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and read by the worker between the load and expand
	 * steps.
	 */
	private volatile boolean cancelled;

	public Radio110955_PlaylistManager() {
		super("Radio110955_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist in a worker thread.
	 * 
	 * @param context Context used to address the service
	 * @param playlistFileName Name of playlist file to load 
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio110955_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads playlist from file.
	 * 
	 * @param playlistFileName Name of file containing playlist
	 * @param maxAgeMillisecs Maximum allowed age of playlist in milliseconds. 
	 *        A value of 0 or less means the age is not checked.
	 * @return The playlist, or null if it was not loaded or is too old
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {

        Playlist playlist = null;

        // A new loader is stored in the field for each call so that onStartCommand and onDestroy
        // can mark this load cancelled while it runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) { 
            try {
                // The time is taken before reading, so the age measures from when loading began,
                // not from when it ended.
                long loadStartTime = System.currentTimeMillis(); 
                playlistStore.load(this, playlistFileName);
                // Returns null without touching status, so the caller's own cancellation check
                // decides what is reported; a failed load without an exception leaves status at
                // LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) { 
                    return playlist;
                }
                // Example with a max age of 86,400,000: a timestamp 3,600,000 ms before the start
                // gives age 3,600,000 and passes. A timestamp 90,000,000 ms before gives STALE. A
                // timestamp later than the start gives a negative age, which is also STALE.
                long age = loadStartTime - playlistStore.timestamp;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    // Data loaded was too stale. Flag status and leave the existing playlist in place
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistStore.getPlaylist(this);
                // FRESH is persisted before AudioService is told, so a status query made from that
                // callback already sees the new state.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
	 * Returns the most recent status for this service.
	 * 
	 * @return Playlist loading status
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			if (prefs.contains(SHARED_PREF_STATUS)) {
				String statusName = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// Stored names come from setStatus via name(), so they map back to the same
				// constant through valueOf.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-empty filename and a non-null playlist. If either is missing, or the save throws
	 * IOException, control falls through to ERROR_SAVING and an error broadcast; success returns
	 * early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) { 
		if ((filename != null) && !"".equals(filename) && 
		    (playlist != null)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field; onDestroy leaves it uncancelled while status is
			// SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try { 
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(notifyIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preference together, so that both the in-process status and
	 * the persisted status read by loadStatus stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) { 
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { 
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so a loadStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an error
	private void broadcastError(String filename, String playlistId) { 
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
    	notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	notifyIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) { 
    		notifyIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) { 
    		notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		localBroadcastManager.sendBroadcast(notifyIntent);		
	}

	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) { 
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) ||
		       (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING) ||
		       (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() { 
		super.onCreate();
		// Set up before any onHandleIntent call, since every branch sends its result through this
		// manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);   
	}

	@Override
	public void onDestroy() { 
		// A load that is running or pending is marked CANCELLED unless a save is in progress. The
		// expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistStore != null) && 
			(playlistStore.isRunning() || playlistStore.isPending())) {
			// Mark the load as cancelled
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && 
			(playlistExpander.isRunning() || playlistExpander.isPending())) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first, so isLoading reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent, not when it is 0.
				final long maxAgeMillisecs = 
				    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);    
				if ((playlistFileName == null) || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);  
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
				// Any of three sources means cancelled: the CANCEL flag, a cancelled loader, or a
				// cancelled expander left from an earlier expand. This is reported as
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || 
					((playlistStore != null) && 
					 (playlistStore.isCancelled())) ||
					((playlistExpander != null) && 
					 (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null); 
					return;
				}
					
				if (playlist != null) { 
					if (playlist != null) { 
						Intent notifyIntent = new Intent();
				        notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is replaced only when a playlist was actually loaded.
				        currentPlaylist = playlist;
				        notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        localBroadcastManager.sendBroadcast(notifyIntent);
					}
				} else { 
					Intent notifyIntent = new Intent();
			        notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status extra tells listeners why nothing loaded, for example STALE,
			        // NOT_FOUND or ERROR_LOADING.
			        notifyIntent.putExtra(EXTRA_STATUS, status.name());
			        notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			        localBroadcastManager.sendBroadcast(notifyIntent);
				}
	        
			} else
			if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				String savedFileName = null;
				String playlistId = null;
				int playableFilesResId = 0;
				int trackTitlesResId   = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				
				// Expansion starts from the current playlist; without one it fails at once with
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Missing resource-id extras default to 0.
				playableFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				trackTitlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				savedFileName   = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the save flag is set and the filename is not the empty string. A
				// null filename passes here and is then rejected by savePlaylist with
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(savedFileName) && 
				    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that a CANCEL arriving during expansion can reach
						// this expander.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							// Four parallel string arrays from resources supply the files, titles,
							// descriptions and types passed to expand.
							String[] playableFiles = resources.getStringArray(playableFilesResId);
							String[] trackTitles = resources.getStringArray(trackTitlesResId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// Title, author, description and image URL are copied from the source
							// playlist onto the expander before expand and build.
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(playableFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (((playlistExpander != null) && 
					 (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);  
					return;     
				}
				if (expandedPlaylist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);  
					return;     
				}
				// EXPANDED is persisted, then AudioService is told, then currentPlaylist is
				// replaced and listeners are notified.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) { 
					Intent notifyIntent = new Intent();
			        notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = expandedPlaylist;
			        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        localBroadcastManager.sendBroadcast(notifyIntent);
				} 
				// The save runs after the EXPANDED broadcast, so status then moves on to SAVING
				// and either SAVED or ERROR_SAVING.
				if (savePlaylist) { 
					savePlaylist(expandedPlaylist, savedFileName);
				}
			} else 
			if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				String playlistFileName = null;
				playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
				// handles null input as an error.
				savePlaylist(currentPlaylist, playlistFileName);
				
			} else 
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}		
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent waits in the queue.
	 * This lets a CANCEL reach work that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// Flag cancellation immediately if needed
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if (playlistStore != null) { 
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) { 
				playlistExpander.cancel();
			}
			// The CANCEL intent still goes to super and is queued; onHandleIntent does nothing for
			// it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
