/*
 * Background service that loads, expands and saves one shared playlist, handling one intent at a
 * time on its worker thread. LOAD reads a named file and can reject it as stale. EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and can save
 * it afterwards. SAVE writes the current playlist. Each step records its status both in a field
 * and in a private preferences file, which the static helpers read, and reports outcomes through
 * local broadcasts and AudioService. A CANCEL intent is acted on in onStartCommand, where it sets
 * flags that the worker checks after loading and around expanding.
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

// Loads, expands and saves playlists in the background and reports the results as local broadcasts.
// The current status is also kept in SharedPreferences so that other components can query it.
public class Radio110945_PlaylistManager extends IntentService {
	public Radio110945_PlaylistManager() {
		super("Radio110945_PlaylistManager");
	}

	/**
	 * Mirrors the last status written by setStatus and is used for the STATUS extra of broadcasts;
	 * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it is shared by every intent and service instance: LOAD and EXPAND replace it on
	 * success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	// a max age of 0 disables the staleness check
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent for this service; the 0L extra replaces the one-day default
		// that onHandleIntent uses when the extra is missing.
		Intent intent = new Intent("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.LOAD", null, context,
				Radio110945_PlaylistManager.class);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// note that no input file validation is performed
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		// Returns null on every failure path, leaving the reason in the status so the caller can
		// report it.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {

			boolean success = false;
			try {
				// The start time is taken before the load, so the age is measured from when
				// loading began. Example: start 100000, file timestamp 40000, age 60000, which
				// passes any max age of at least 60000.
				long startLoadingTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// check both canceled or not loaded
				if(!this.loader.isCancelled() && !this.loader.isFailed()) {
					success = true;

					long fileAge = startLoadingTime - this.loader.timestamp;
					// verify max age threshold, unless max age <= 0 which means no playlist staleness check
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// A stale file yields a null playlist, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED with status STALE.
						success = false;
						setStatus(PlaylistStatus.STALE);
					}
				}
				if(success) {
					playlist = this.loader.getPlaylist(this);
					// FRESH is written before AudioService is notified, so a status read from that
					// callback already sees the success.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.texasusa.Radio110945.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Receivers match broadcasts by this prefix plus a suffix, e.g. the prefix followed by
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.fenvanix.texasusa.Radio110945.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
	 * status and error broadcast at the end; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through the loader field as well; onDestroy leaves it running because
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast saved event
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then commit() writes synchronously, so readStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.fenvanix.texasusa.Radio110945.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(prefs != null && (editor = prefs.edit()) != null) {
			editor.putString("STATUS", newStatus.name());
			editor.commit();
		}
	}

	/**
	 * The STATUS extra carries the status already set, telling receivers which failure occurred;
	 * the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from static callers
	 * that have no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// broadcast loaded, expanded, saved, and error events for this playlist
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a loading or expanding process that is still going on; saving is not interrupted
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Cancellation is checked after the load finishes, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if(cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The STATUS extra here tells which failure occurred, e.g. NOT_FOUND, STALE or
				// ERROR_LOADING.
				if(playlist == null) {
					// broadcast failure
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if(playlist != null) {
						// broadcast loaded event
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion requires a playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one, the status becomes ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Callers must supply all four string-array ids; the default 0 is not a valid
				// resource id, so getStringArray would throw Resources.NotFoundException, which is
				// not caught here.
				int filesResourceId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				Playlist expandedPlaylist = null;

				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					Resources res = getResources();
					if(res != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(this.expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);

							// copy the playlist's metadata to the expander
							this.expander.homepage = playlist.homepage;
							this.expander.category = playlist.category;
							this.expander.author = playlist.author;
							this.expander.imageUrl = playlist.imageUrl;

							Playlist.PlaylistExpander result = this.expander.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = result.build();
						}
					}
				}

				// A cancel that arrives during expand() is detected here, and the expanded
				// playlist is then discarded.
				if(this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// The order is: status EXPANDED, AudioService notified, broadcast sent, then
					// an optional save that moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null) {
						// broadcast expanded event
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME"));
			}
			else if("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel right away instead of waiting for the queued intents to be handled
		if(intent != null) {
			final String action = intent.getAction();
			if("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}

				// stopSelf() with no id stops the service, so onDestroy runs and intents still in
				// the queue are dropped.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
