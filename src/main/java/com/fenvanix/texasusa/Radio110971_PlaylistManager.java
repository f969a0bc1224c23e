/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancels them from the main thread. Each step records a PlaylistStatus in private shared
 * preferences, so the static helpers can report progress without a reference to the running
 * service. A loaded or expanded playlist is passed on through the static sharedPlaylist field, and
 * local broadcasts tell listeners that it changed. A cancel intent sets volatile flags in
 * onStartCommand, and onHandleIntent checks them after a load or expansion returns.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110971_PlaylistManager extends IntentService
{
	/**
	 * Ends with '.', so for example ACTION_LOAD becomes
	 * "com.fenvanix.texasusa.Radio110971.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		StringBuilder stringBuilder =
			new StringBuilder("com.fenvanix.texasusa.Radio110971.PlaylistManager").append('.');
		
		return stringBuilder.toString();
	}

	private static final String FILES_RES_ID_EXTRA =
													"com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String TITLES_RES_ID_EXTRA =
													"com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID_EXTRA =
													"com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID_EXTRA =
													"com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME =
													"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

	private static final String SAVE_AFTER_EXPANDING_EXTRA =
													"com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra key for the maximum playlist age in milliseconds; a value of 0 or less turns off the
	 * age check in loadPlaylist.
	 */
	private static final String MAX_AGE_MILLISECS =
													"com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_LOAD =		getActionPrefix()	+ "action.LOAD";
	
	private static final String ACTION_EXPAND =		getActionPrefix()	+ "action.EXPAND";
	
	private static final String ACTION_SAVE =		getActionPrefix()	+ "action.SAVE";
	
	private static final String ACTION_CANCEL =		getActionPrefix()	+ "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

	/**
	 * Has the same string value as EXTRA_FILENAME, so receivers get the filename under one key
	 * whether it came from a loaded, saved, not-loaded or error broadcast.
	 */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_PREFS_NAME =	"com.fenvanix.texasusa.Radio110971.PlaylistManager";
	
	private static final String STATUS_PREFS_KEY =	"STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the value last written to preferences by setStatus; volatile because onDestroy reads
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio110971_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 skips the stale check; without this extra, onHandleIntent would default
		// to one day.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Replaced by every load and save, so onStartCommand and onDestroy can reach the loader that
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader worker;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string goes to valueOf, so it must
	 * exactly match a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			result =
				PlaylistStatus.valueOf(
										prefs.getString(
														STATUS_PREFS_KEY,
														PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Static, so it outlives a single service instance; a successful load or expansion sets it,
	 * and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Radio110971_PlaylistManager() {
		super("Radio110971_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled or fails, and then leaves the status at LOADING.
	 * It also returns null when the file's timestamp is out of range; for example, with maxAge
	 * 86,400,000 and a timestamp two days old, age is 172,800,000, which is greater than maxAge,
	 * so the status is STALE. A timestamp in the future (negative age) is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		worker = new Playlist.PlaylistLoader();
		if (worker != null) {
			try {
				// The time is taken before load so that the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();

				worker.load(this, filename);

				if (worker.isCancelled() || worker.isFailed()) {
					result = null;
				} else {
					long age = now - worker.timestamp;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// AudioService is notified before the result returns, so it gets the
						// playlist before any broadcast goes out.
						result = worker.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The do/while(false) works as a block that can be left with break; only the success path
		// skips the error handling that follows.
		boolean error = false;
		do {
			if (playlist == null || filename == null || "".equals(filename)) {
				error = true;
				break;
			}

			setStatus(PlaylistStatus.SAVING);

			worker = new Playlist.PlaylistLoader(playlist);
			if (worker == null) {
				return;
			}

			try {
				worker.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				break;
			} catch (IOException e) {
				e.printStackTrace();
			}

			error = true;

		} while (false);

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the new status is written before this returns and
	 * readStatus sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs =
								getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * These read the persisted status rather than the field, so any component with a context can
	 * call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress finishes even while the
		// service is being destroyed.
		if (status != PlaylistStatus.SAVING && worker != null && (worker.isPending() || worker.isRunning())) {
			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;	// the intent must have a filename extra
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over both result broadcasts; once onStartCommand sets
				// cancelled, it stays set for the rest of this service instance.
				if (cancelled || (worker != null && worker.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// broadcast the news that a new playlist has been loaded, so any UIs which
					// are interested can update themselves accordingly
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers that call getSharedPlaylist
					// see the new playlist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
					// apart; after a loader failure or cancellation inside loadPlaylist, it is
					// still LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;

				// Expands the current shared playlist using four string-array resources whose ids
				// arrive as extras, each defaulting to 0.
				Playlist compactPlaylist = sharedPlaylist;
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.id;

					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename still allows it,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					// Any break here leaves playlist null, which the later block reports as
					// ERROR_EXPANDING.
					do {
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, compactPlaylist.id);
							return;
						}
						if (compactPlaylist == null) {
							break;
						}
						final Resources resources = getResources();
						if (resources == null) {
							break;
						}

						expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
						if (expander == null) {
							break;
						}

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = compactPlaylist.author;
						expander.description = compactPlaylist.description;
						expander.category = compactPlaylist.category;
						expander.imageUrl = compactPlaylist.imageUrl;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();

					} while (false);

					// The expander's own cancellation is checked before the result is used, so a
					// cancelled expansion never becomes sharedPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					do {
						if (playlist == null) {
							// an error occurred
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							break;
						}

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before sharedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast the news that the playlist has been expanded, so any UIs which
						// are interested can update themselves accordingly
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs on the same worker thread after the broadcast, so the
						// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} while (false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever sharedPlaylist holds at this moment; if it is null, the result is
				// ERROR_SAVING and an error broadcast.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}

		@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still in onHandleIntent. The super call still queues the cancel
		// intent, and onHandleIntent ignores it because no branch matches it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (worker != null) {
					worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status comes from the field, so callers must set it first; filename and id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
