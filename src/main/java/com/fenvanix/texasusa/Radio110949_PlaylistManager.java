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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Every status change
 * is written to shared preferences, so other components can read it through readStatus without
 * binding. The loaded playlist is static and shared by all instances.
 */
public class Radio110949_PlaylistManager extends IntentService {
	
	/** Prefix of actions, broadcasts and the name of the preferences */
	private final static String PREFIX = "com.fenvanix.texasusa.Radio110949.PlaylistManager"; 
	
	/** Prefix of the keys for extra stuff */
	private final static String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager";
	
	// Actions of broadcasted intents
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	// Actions of intents sent to this service
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";	
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	// Name of sharedPreferences and keys
	private static final String PREFS_NAME= PREFIX;
	/**
	 * readStatus parses this value with valueOf, so renaming a PlaylistStatus constant makes
	 * stored values throw IllegalArgumentException.
	 */
	private static final String PREFS_STATUS= "STATUS";

	// Keys for extra stuff
	
	/** Name of the playlist file */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/** Key of a playlist's id */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/** Maximum age of loaded files in milliseconds. Older files are
	 * discarded */
	private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/** Resource ID of array with file-names of tracks to expand playlist */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	/** Resource ID of array with titles of tracks to expand playlist*/
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	/** Resource ID of array with descriptions of tracks to expand playlist */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	/** Resource ID of array with track types of tracks to expand playlist */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/** Expanded playlists are not saved locally, unless this key
	 * is set to "true" */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/** To be broadcasted along BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	 * to indicate the current status */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/** Playlist currently loaded in memory. NULL if no playlist is loaded */
	private static Playlist loadedPlaylist = null;

	/** Status of the Playlist Manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by CANCEL and never reset, so once cancelled, later LOAD and EXPAND work in the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio110949_PlaylistManager() {
		super("Radio110949_PlaylistManager");
	}

	
	/** Creates an intent to load the playlist contained in the specified file. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(ACTION_LOAD, null, context, Radio110949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check. This overrides the one-day default that applies
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
	
	/** Reads the playlist contained in the file specified by the given fileName.
	 * Returns null if the file can't be read or is older than maxAgeMillisecs.
	 * @param maxAgeMillisecs <= 0 means infinite age
	 * @param fileName name of the file containing the playlist.
	 * */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so a CANCEL arriving through onStartCommand can mark this load
		// cancelled.
		if((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before reading, so the time spent loading is not counted in the file's
				// age.
				final long currentTimeMillisecs= System.currentTimeMillis();
				loader.load(this, fileName);
				
				// Returns without setting a status of its own, so the status stays LOADING.
				if(loader.isCancelled() || loader.isFailed()) return null;
				
				// Age in milliseconds, for example now minus a timestamp from 90,000,000 ms ago
				// gives 90,000,000.
				final long ageMillisecs= 
						(currentTimeMillisecs - loader.timestamp) ;
				// With a limit of 86,400,000, an age of 90,000,000 is stale. A negative age
				// (timestamp in the future) is stale too. Neither case is checked when the limit
				// is 0 or less.
				if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs )) {
					// File has reached the end of its shelf-life
					playlist= null;
					setStatus(PlaylistStatus.STALE);					
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Reads the last status stored in the preferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet. The stored value outlives the service, so it
		// can lag behind a process that died mid-task.
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs= context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS))
			status= PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	/** Sets the playlist held in memory */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Stores the given playlist under the given filename and notifies
	 * listeners of the result.
	 * @param filename is the name of the file to save it to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is still passed on. broadcastError simply leaves out a null
		// filename.
		if((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field while status is SAVING, so onDestroy leaves this save running
		// instead of cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify listeners
			Intent event = new Intent();
			event.setAction(BROADCAST_PLAYLIST_SAVED);
			event.addCategory(Intent.CATEGORY_DEFAULT);
			event.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(event);
		} catch(IOException ex) {
			ex.printStackTrace();
			// Notify listeners that playlist has not been saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/** Stores the new status to memory as well as preferences */
	private void setStatus(final PlaylistStatus status) {
		this.status= status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor= prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}	
	}

	
	private void broadcastError(final String filename, final String playlistId) {
		Intent event = new Intent();
		event.setAction(BROADCAST_ERROR);
		event.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this to tell why the operation failed or was cancelled.
		event.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			event.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			event.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(event);
	}

	/** 
	 * @return the loaded playlist; <b>null</b> if no playlist is loaded 
	 * */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist; 
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.EXPANDING ? true : false);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.LOADING 
					|| status == PlaylistStatus.EXPANDING ? true : false);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status= readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; only loads and expansions are.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent is ignored.
		if(workIntent == null) return;
		final String action = workIntent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
			
			// Required parameters not set
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load playlist from file
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation wins over a successful read. The result is dropped and
				// loadedPlaylist is not replaced.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					// Send positive acknowledgment of loading from file
					loadedPlaylist = playlist;
					Intent event = new Intent();
					event.setAction(BROADCAST_PLAYLIST_LOADED);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					event.putExtra(EXTRA_FILENAME, filename);
					event.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(event);
				} else {
					Intent event = new Intent();
					event.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING. After a silent loader failure it
					// carries LOADING.
					event.putExtra(EXTRA_STATUS, status.name());
					event.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(event);
				}
			}
			
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so a concurrent setLoadedPlaylist cannot swap the playlist
			// mid-expansion.
			final Playlist playlist= loadedPlaylist;
			// loadedPlaylist must be loaded before expand
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId= playlist.id; 
			// All four resource IDs must be supplied. The default 0 is never a valid resource, and
			// getStringArray throws Resources.NotFoundException for it.
			final int fileRefsId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTitlesId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int trackDescriptionsId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off even when the flag is set. A null filename still
			// reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename) ? 
					false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist= null;
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {
				final Resources resources= getResources();
				if(resources != null) {
					// Kept in a field so CANCEL can stop the expansion while it runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(expander != null) {
						final String[] fileRefs= resources.getStringArray(fileRefsId);
						final String[] trackTitles= resources.getStringArray(trackTitlesId);
						final String[] trackDescriptions= resources.getStringArray(trackDescriptionsId);
						final String[] trackTypes= resources.getStringArray(trackTypesId);
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expandedPlaylist = expander.expand(fileRefs, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
			}

			// Checked before the result, so a cancelled expansion never replaces loadedPlaylist.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Synchronize data
				AudioService.onPlaylistExpanded(expandedPlaylist);
					
				if(expandedPlaylist != null) {
					// Send acknowledgment of successful expanding
					Intent event = new Intent();
					event.setAction(BROADCAST_PLAYLIST_EXPANDED);
					event.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers calling getLoadedPlaylist see the
					// expanded playlist.
					loadedPlaylist = expandedPlaylist;
					event.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(event);
				}
				
				if(saveAfterExpanding) {
					// Runs after the EXPANDED broadcast and then moves status on to SAVED or
					// ERROR_SAVING with its own broadcast.
					savePlaylist(expandedPlaylist, filename);
				}
					
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// action is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId) {
		
		if(workIntent != null) {

			final String action = workIntent.getAction();
			
			// Handled on the main thread so CANCEL takes effect at once instead of waiting behind
			// queued work.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) { 
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued for onHandleIntent, which does nothing
		// for CANCEL.
		return super.onStartCommand(workIntent, flags, startId);
	}
}
