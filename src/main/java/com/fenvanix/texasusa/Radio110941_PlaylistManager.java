/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile status field and in private shared preferences, so the static readStatus,
 * isExpanding, isLoading and isSaving helpers can be queried from anywhere that has a context. A
 * successful load or expand stores the playlist in the static loadedPlaylist, which EXPAND and
 * SAVE then read, so a load (or setLoadedPlaylist) must come before either. CANCEL intents are
 * intercepted in onStartCommand on the main thread, where they flag the running loader or expander
 * and stop the service.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.texasusa.Playlist.PlaylistExpander;
import com.fenvanix.texasusa.Playlist.PlaylistLoader;
import com.fenvanix.texasusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110941_PlaylistManager extends IntentService {

	/* PlaylistManager Intent strings -
	 * N.B. the broadcast intent action strings (for receiving) have a slightly different format
	 * to the action strings (for sending) to distinguish them from one another.
	 */
	private static final String PREFS_NAME = "com.fenvanix.texasusa.Radio110941.PlaylistManager";
	
	/**
	 * Key under PREFS_NAME that holds the PlaylistStatus enum name written by setStatus.
	 */
	private static final String KEY_STATUS = "STATUS"; 
	
	/**
	 * onHandleIntent matches each action below except CANCEL, which onStartCommand handles before
	 * the intent is queued.
	 */
	private static String ACTION_LOAD = "com.fenvanix.texasusa.Radio110941.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvanix.texasusa.Radio110941.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvanix.texasusa.Radio110941.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvanix.texasusa.Radio110941.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.texasusa.Radio110941.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.texasusa.Radio110941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.texasusa.Radio110941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.texasusa.Radio110941.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvanix.texasusa.Radio110941.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras use a shorter prefix than the actions, so they do not begin with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

	private static final String 
		EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/* Local (in-process) broadcast manager used to report results to the rest of the app.
	 */
	private LocalBroadcastManager broadcaster;
	
	private static final String
		EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Extra to tell us to save the playlist post-expand
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored name
	 * back with valueOf, so the stored string must be a PlaylistStatus constant name, as setStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = null;
		if ((prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				returnVal = PlaylistStatus.valueOf(statusName);
			}
		}
		return returnVal;
	}
	
	static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shared by every service instance and caller; it is set on a successful load or expand, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	static void setLoadedPlaylist(Playlist playlist) { Radio110941_PlaylistManager.loadedPlaylist = playlist; }

	static Playlist getLoadedPlaylist() { return Radio110941_PlaylistManager.loadedPlaylist; }
	
	
	/**
	 * Intents built here always carry a max age of 0, so the one-day default in onHandleIntent
	 * applies only to LOAD intents that omit the extra.
	 */
	static Intent createLoadIntent( Context context, String filename) {
		// Manual override for max-age property. @MAX_AGE_MILLISECS = 0 ensures the Playlist is not tested for age
		long MAX_AGE_MILLISECS = 0;
		Intent intent = new Intent(Radio110941_PlaylistManager.ACTION_LOAD, null, context, Radio110941_PlaylistManager.class);
		intent.putExtra(Radio110941_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio110941_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
		return intent;
	}
	
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio110941_PlaylistManager() { super("Radio110941_PlaylistManager"); }  
	
	/**
	 * @param filename - used to access the Playlist
	 * @param maxAgeMillisecs - specifies the max. age of a saved Playlist. If the saved Playlist is older than this
	 *  then it is rejected. Pass in 0 to ignore the age of the file on disk and always use it.
	 * @return the Playlist if all is well or null if it is stale or there was an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in the field rather than a local so that a CANCEL or onDestroy can mark this loader
		// cancelled while load runs.
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();

				loader.load(this, filename);
				
				// A cancelled or failed load returns null without changing status, so the status
				// stays at LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) { // = we can still use the loader at this point
					long offsetFromTimeNow = (timeNow - loader.timestamp);
					// Example: with maxAge 86,400,000 and a timestamp two days old, the offset is
					// 172,800,000, so the status becomes STALE and null is returned. A timestamp
					// in the future gives a negative offset and is also STALE.
					if (maxAgeMillisecs > 0 && (offsetFromTimeNow < 0 || offsetFromTimeNow > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
						// AudioService is told about the playlist before onHandleIntent stores it
						// and broadcasts it.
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
	 * A null or empty filename, or an IOException, ends at ERROR_SAVING with an error broadcast.
	 * Success returns early after broadcasting SAVED with the filename, which skips the error
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist); 			
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);					
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) { e.printStackTrace(); } // fall through to the error
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = null;
		if ((prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus with the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// this process has had an error so broadcast it
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// If we can, cancel any current loader/expander here
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { // Called on another thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day: 1000*60*60*24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If the process was cancelled while it was running OR if the loader or the expander
					// has been cancelled ...
					// ... show a cancellation message and exit
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio110941_PlaylistManager.loadedPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/* At this point we can only expand a loaded playlist
				 * So we use the loadedPlaylist to get the playlist id for when we display errors
				 */
				final Playlist loadedPlaylist = Radio110941_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;
				
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					
					// Each ID names a string array resource read below, and the four arrays are
					// passed to the expander together.
					final int FILES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
					final int DESCRIPTIONS_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs both the extra set to true and a filename that is not the empty
					// string.
					final boolean SAVE = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// If the process was cancelled while it was running ...
					// ... show a cancellation message
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so that onStartCommand or onDestroy can cancel it
							// while expand runs.
							expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] FILES = r.getStringArray(FILES_ID);
								final String[] TITLES = r.getStringArray(TITLES_ID);
								final String[] DESCRIPTIONS = r.getStringArray(DESCRIPTIONS_ID);
								final String[] TRACK_TYPES = r.getStringArray(TRACK_TYPES_ID);
								
								// Metadata is copied from the loaded playlist, so the expanded
								// playlist keeps its category, image URL and description.
								expander.category = loadedPlaylist.category;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.description = loadedPlaylist.description;
								expandedPlaylist = expander.expand(FILES, TITLES,
										DESCRIPTIONS, TRACK_TYPES).build();
							}
						}
					}
					// If a playlist has been cancelled through the expander...
					// ... show a cancellation message and exit
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						/* Routine for expanding & only optionally saving a loaded Playlist */
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before loadedPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Only overwrite the last loaded playlist if it has succeeded! 
						if (expandedPlaylist != null) {
							Intent expandBroadcastIntent = new Intent();
							expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio110941_PlaylistManager.loadedPlaylist = expandedPlaylist;

							// For expanding, only pass the playlistId of the expanded playlist to
							// let the app know which Playlist to continue to show or set to play
							expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandBroadcastIntent);
						}

						// The save runs after the EXPANDED broadcast; savePlaylist then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING.
						if (SAVE) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); // we've got the playlistId so provide it
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // if we've got neither a playlistId nor a filename
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static loadedPlaylist holds; if it is null, the request ends
				// at ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so these flags reach a loader
			// or expander the worker is still using; onHandleIntent then does nothing with the
			// CANCEL intent itself.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = LoaderState.CANCELLED;
				if (expander != null) expander.cancel();				
				stopSelf(); 
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string above, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.texasusa.Radio110941.PlaylistManager.";
	}
}
