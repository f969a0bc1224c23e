/*
 * Runs playlist jobs one at a time on a background worker. A load reads a playlist file and checks
 * its age. An expand builds a fuller playlist from the current one plus four string-array
 * resources. A save writes a playlist to a file. Load and expand replace the static
 * currentPlaylist, and a later expand or save reads it; each status change is stored in private
 * preferences for the static helpers to poll and outcomes go out as local broadcasts. A cancel
 * request takes effect at once in onStartCommand rather than waiting in the job queue.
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

/**
 * IntentService used to load a playlist from disk, expand it to get more information 
 * about the items on the playlist and then save the playlist to disk
 */
public class Radio110948_PlaylistManager extends IntentService {
	/**
	 * Both the request actions and the broadcast actions are built on this prefix, which
	 * getActionPrefix returns to callers.
	 */
	private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110948.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	
	/**
	 * Broadcast actions sent through the local broadcast manager; each carries category DEFAULT
	 * and some of the FILENAME, PLAYLIST_ID and STATUS extras.
	 */
	private static final String NOTIFICATION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String NOTIFICATION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String NOTIFICATION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String NOTIFICATION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extra keys used by incoming requests; FILENAME, PLAYLIST_ID and STATUS are also put
     * on outgoing broadcasts.
     */
    private static final String FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file and key under which setStatus records the latest PlaylistStatus name, read
     * back by getStatus.
     */
    private static final String PREFERENCES_NAME = "com.fenvanix.texasusa.Radio110948.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and checked by the load and expand paths, including a job that was
	 * already running when the cancel arrived.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives each service instance between requests; expand and save read it, and
     * load and expand replace it.
     */
    private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.  
	 * NOTE: Invoked by Android
	 */
    public Radio110948_PlaylistManager() {
        super("Radio110948_PlaylistManager");
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Cancel any active loader, unless what's being done 
		 * is saving the playlist. If we're saving, we want the file to get written 
		 * to disk. Any active expander is always cancelled.
		 */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// Only a loader still loading or saving is marked, so a finished loader keeps
					// its final state.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {					
				expander.cancel();
			}				
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Delegate cancel action to this onStartCommand() because this class extends IntentService 
		// and intents we send to this IntentService with an action of CANCEL go in a queue and are 
		// processed after whatever is currently running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set here on the main thread rather than in onHandleIntent, because a queued
				// cancel would only be seen after the running job had finished.
				cancelled = true;
				if (loader != null) {
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks Android to stop the service, which leads to onDestroy once the
				// current job returns.
				stopSelf();
			}
		}
		// The cancel intent still goes to the superclass, so it also reaches onHandleIntent, where
		// it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}	

	/**
	 * Handles the actions for this {@link IntentService}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// Without a MAX_AGE_MILLISECS extra the limit defaults to 1000*60*60*24 =
				// 86,400,000 ms (24 h); loadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist receivedPlaylist = loadPlaylist(fileName, maxAge);

					// Any cancel signal takes precedence over the load result, even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (receivedPlaylist != null) {
						/*
						 * Broadcast a message that the playlist was loaded but not expanded
						 */	
						if (receivedPlaylist != null) {    
							final Intent broadcast = new Intent();
							broadcast.setAction(NOTIFICATION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist that a later
							// expand or save works on.
							currentPlaylist = receivedPlaylist;
				            broadcast.putExtra(FILENAME, fileName);
				            broadcast.putExtra(PLAYLIST_ID, receivedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);		
						}						
					}
					else {
						/*
						 * Broadcast a message that the playlist could not be loaded
						 */	
						final Intent broadcast = new Intent();
						broadcast.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // STATUS tells receivers the reason, e.g. STALE, NOT_FOUND, ERROR_LOADING,
			            // or still LOADING when the loader reported failure without throwing.
			            broadcast.putExtra(STATUS, status.name());
			            broadcast.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);		
					}
				}
				else {
					// A null or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist receivedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;					
					// Each resource id defaults to 0 when its extra is missing; all four arrays
					// are handed to the expander together.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					// Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a file name
					// that is not empty.
					if (!"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (!cancelled) {
						if (playlist != null) {
				            final Resources resources = getResources();
				            if (resources != null) {       
				            	// The expander starts from the current playlist's id and title and
				            	// is given its author, description, category and image URL before
				            	// expand runs.
				            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					            if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);		            
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.imageUrl = playlist.imageUrl;
									receivedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					            }
				            }				            
						}						
					}
					else {
						// A cancel that arrived before expansion started returns here and skips
						// the result checks below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// The expander's own cancelled state is checked first, so a cancelled expander
					// is reported as cancelled even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (receivedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is handed the expanded playlist before receivers get the
						// expanded broadcast.
						AudioService.onPlaylistExpanded(receivedPlaylist);
											
						if (receivedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = receivedPlaylist;
				            broadcast.putExtra(PLAYLIST_ID, receivedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);	
						}
						// Saving runs inside the same job, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(receivedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, for example before any successful load, the error
					// carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs, so onDestroy leaves the loader alone
				// while the write is under way.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, fileName);
			}	
			
			else if (ACTION_CANCEL.equals(action)) {
				// Ignore cancel action
			}
		}		
	}
	
	/**
	 * Loads a playlist
	 * @param fileName
	 * @param maxAgeMillis
	 * @return The loaded Playlist
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {		
			try {
				// The clock is read before loading, so the file's age is measured from the moment
				// the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAge = now - loader.timestamp;
					// A limit of 0 or less skips the check, and a timestamp in the future
					// (negative age) counts as stale. Example: with the 24 h default, a file saved
					// 25 h earlier has fileAge 90,000,000 > 86,400,000, so the result is STALE and
					// null.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}					
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the loaded playlist here, before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(result);					
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	
	
	/**
	 * Updates the in-memory status and stores its enum name with commit(), which writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();				
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader to write it; a null playlist, a null or empty name, or an
	 * IOException all end in ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {					
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(NOTIFICATION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);					
				// The early return means the error steps below run only for bad arguments or a
				// failed write.
				return;					
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}	

	/**
	 * The STATUS extra is always the current status, which each caller sets just before calling;
	 * file name and playlist id are added only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(NOTIFICATION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}

	/**
	 * Builds a load request with a max age of 0, so loadPlaylist skips the staleness check and
	 * accepts a file of any age.
	 */
	static Intent loadIntent(final Context context, final String fileName) {
    	final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio110948_PlaylistManager.class);
    	loadIntent.putExtra(FILENAME, fileName);    	
    	loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise valueOf parses the stored name and
	 * throws IllegalArgumentException if it is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
	    PlaylistStatus cursorStatus = PlaylistStatus.UNKNOWN;
	    
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
	    	cursorStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));			
	    }
		return cursorStatus;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other components read the shared playlist that expand and save use.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	/**
	 * Lets other components replace the shared playlist, which changes what the next expand or
	 * save works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	/**
	 * These checks read the stored status, not the instance field, so they work even when no
	 * service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}	
}
