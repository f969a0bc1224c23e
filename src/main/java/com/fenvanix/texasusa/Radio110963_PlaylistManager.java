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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a background thread, reporting results through local broadcasts and its
 * status through shared preferences.
 */
public class Radio110963_PlaylistManager extends IntentService {
	/** The current playlist. */
	private static Playlist currentPlaylist;
	/** The status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** The expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Flag indicating if the service should be stopped. */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates an IntentService.
	 */
	public Radio110963_PlaylistManager() {
		super("Radio110963_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load in playlist.
	 * 
	 * @param context the context
	 * @param filename the filename
	 * 
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The LOAD action string must match the one tested in onHandleIntent, or the intent is
		// silently ignored.
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.LOAD", null,
				context, Radio110963_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 accepts a file of any age. Without this extra, onHandleIntent falls back
		// to 86400000 ms (24 hours).
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Loads in the playlist from a file. 
	 * 
	 * @param filename the filename.
	 * @param maxAgeMillisecs the maximum age of the file in millisecs, or 0 to
	 * accept any age.
	 * 
	 * @return the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Load the playlist from filename.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load that throws nothing returns null and leaves the
				// status unchanged, usually still LOADING.
				if ( !loader.isCancelled() ) {
					if ( !loader.isFailed() ) {
						long fileAge = now - loader.timestamp;
						// A negative age means the modification time is in the future, and that
						// also counts as stale. For example, with a max age of 86400000 ms, a file
						// modified 25 hours ago has an age of 90000000 ms and is rejected.
						if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							
							// AudioService is told before onHandleIntent replaces currentPlaylist
							// or sends PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the status.
	 * 
	 * @param context the context
	 * 
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.fenvanix.texasusa.Radio110963.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws on a name that is not a constant. Only setStatus writes this key, and
			// it always stores name().
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static public String getPrefix() {
		// This is the shared preferences file name with a trailing dot.
		return "com.fenvanix.texasusa.Radio110963.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist the playlist.
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The do/while(false) lets break jump to the error reporting below. A successful save
		// returns early and skips it.
		do {
			// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
			// broadcast.
			if ((playlist == null) ||
					filename == null || "".equals(filename)) {
				break;
			}
			
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to the specified filename.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) {
				// The exception falls out of the loop into the ERROR_SAVING path.
				e.printStackTrace();
			}
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the service.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is volatile because onDestroy and onStartCommand read it outside the worker
		// thread.
		this.status = status;
		
		// Store the status in shared preferences for reading asynchronously.
		SharedPreferences preferences =
				getSharedPreferences("com.fenvanix.texasusa.Radio110963.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 * 
	 * @param filename the filename.
	 * @param playlistId the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set it before calling this.
		broadcast.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Tests if the playlist manager is expanding the current playlist.
	 * 
	 * @param context the context
	 * 
	 * @return true, if is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tests if we are loading a playlist.
	 * 
	 * @param context the context
	 * 
	 * @return true, if loading
	 */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * Tests if we are saving a playlist.
	 * 
	 * @param context the context
	 * 
	 * @return true, if saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also reports true here.
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		// Every broadcast from this service goes through this manager, so only receivers
		// registered with LocalBroadcastManager in this process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// Don't stop playlist loader if we're just saving the playlist.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The state is set directly on the loader; the worker sees it through
					// isCancelled after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			// Stop the playlist expander if it is expanding.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sends no broadcast.
		if (intent != null) {

			String command = intent.getAction();
			
			if ("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.LOAD".equals(command)) {
				// Load the playlist from the filename.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename fails before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation takes precedence over the load result, even if a playlist was
				// returned.
				if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING.
				if (newPlaylist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra(
							"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, and before the broadcast, so
					// receivers calling getCurrentPlaylist see the new one.
					currentPlaylist = newPlaylist;
					broadcast.putExtra(
							"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra(
							"com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
			else if ("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.EXPAND".equals(command)) {
				// Expand the current playlist with the resources named in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				// Expanding needs a playlist that was already loaded or set.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// A missing resource ID defaults to 0, which is not a valid resource, so
				// getStringArray below throws Resources.NotFoundException.
				final int filesResId =
						intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId =
						intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId =
						intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId =
						intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = 
						intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
				// A null filename passes this test because "".equals(null) is false. savePlaylist
				// then rejects it as ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename))
							&&
						intent.getBooleanExtra(
								"com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources res = getResources(); 
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionsResId);
							final String[] trackTypes =
									res.getStringArray(trackTypesResId);
							
							// The expander is built from only the id and title, so the remaining
							// metadata is copied from the current playlist.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.imageUrl = playlist.imageUrl;
							
							newPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand takes precedence over its result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist, ahead of the
					// currentPlaylist swap.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					// Create a broadcast Intent so any subscribers are
					// notified that the expanded playlist is available.
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.fenvanix.texasusa.Radio110963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcast.putExtra(
								"com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, and its status replaces
						// EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if ("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.SAVE".equals(command)) {
				// Save the current playlist to a file. 
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.CANCEL".equals(command)) {
				// Cancelling is handled in onStartCommand.
				return;
			}
		}
	}
	
	
	/**
	 * On start command.
	 *
	 * @param intent the intent
	 * @param flags the flags
	 * @param startId the start id
	 * @return the value returned by the superclass
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ("com.fenvanix.texasusa.Radio110963.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Flag the cancel command, stop any work and stop the service.
				cancelled = true;
				if (loader != null) {
					// Cancel the loader if it is loading.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Cancel the expander if it is expanding.
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent, and onHandleIntent returns on it without doing
		// anything.
		return super.onStartCommand(intent, flags, startId);
	}
}
