/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The current status is kept in memory and
 * also committed to shared preferences, so the static query helpers can read it from other
 * components without a service instance. The playlist itself is held in a static field: a LOAD
 * sets it, an EXPAND reads it and replaces it with the expanded result, and a SAVE writes it out.
 * EXPAND and SAVE therefore report errors unless a LOAD (or setLoadedPlaylist) has supplied a
 * playlist first. CANCEL intents are acted on in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread is using.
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

public class Radio110959_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file where setStatus stores the status name under the key "STATUS"
	 * and getStatus reads it back.
	 */
	private static final String RADIO_110959_PLAYLIST_PREFS_NAME = "com.fenvanix.texasusa.Radio110959.PlaylistManager";
	/**
	 * Shared prefix for the action and broadcast names below; getPrefix returns it unchanged.
	 */
	private static final String RADIO_110959_PREFIX = "com.fenvanix.texasusa.Radio110959.PlaylistManager.";
	private static final String RADIO_110959_ACTION_CANCEL = RADIO_110959_PREFIX
			+ "action.CANCEL";
	private static final String RADIO_110959_ACTION_EXPAND = RADIO_110959_PREFIX
			+ "action.EXPAND";
	private static final String RADIO_110959_ACTION_LOAD = RADIO_110959_PREFIX
			+ "action.LOAD";
	private static final String RADIO_110959_ACTION_SAVE = RADIO_110959_PREFIX
			+ "action.SAVE";
	private static final String RADIO_110959_BROADCAST_ERROR = RADIO_110959_PREFIX
			+ "broadcast.ERROR";
	private static final String RADIO_110959_BROADCAST_PLAYLIST_EXPANDED = RADIO_110959_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String RADIO_110959_BROADCAST_PLAYLIST_LOADED = RADIO_110959_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String RADIO_110959_BROADCAST_PLAYLIST_NOT_LOADED = RADIO_110959_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String RADIO_110959_BROADCAST_PLAYLIST_SAVED = RADIO_110959_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * The extra keys use a prefix without the Radio110959 segment, so they do not start with
	 * RADIO_110959_PREFIX.
	 */
	private static final String RADIO_110959_EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String RADIO_110959_EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
	private static final String RADIO_110959_EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String RADIO_110959_EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String RADIO_110959_EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String RADIO_110959_EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String RADIO_110959_EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
	private static final String RADIO_110959_EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String RADIO_110959_EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Static, so the playlist outlives any one service instance within the process and is
	 * reachable through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * The worker thread replaces loader and expander, while onStartCommand and onDestroy on the
	 * main thread mark whichever instance is current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio110959_PlaylistManager()
	{
		super("Radio110959_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent whose max age is 0, which turns off the staleness check in loadPlaylist
	 * because that check only applies when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(Radio110959_PlaylistManager.RADIO_110959_ACTION_LOAD, null, context, Radio110959_PlaylistManager.class);
		intent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME, fileName);
		intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error. The
	 * cancel and failure paths leave the status as LOADING, which onHandleIntent set earlier.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		PlaylistStatus errorStatus;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from the start of the
				// load, not from its end.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if((this.loader.isCancelled()) || (this.loader.isFailed()))
				{
					return null;
				}

				// Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
				// 172800000, which exceeds the limit, so the result is STALE.
				long age = now - this.loader.timestamp;
				// A file older than maxAgeMillis, or dated in the future, is stale
				if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it
				// statically and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			this.setStatus(errorStatus);
		}

		return null;
	}

	/**
	 * Reads the persisted status, so any component holding a ContextWrapper can query it; with no
	 * stored value the result is UNKNOWN. A stored string that is not a PlaylistStatus constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(Radio110959_PlaylistManager.RADIO_110959_PLAYLIST_PREFS_NAME,Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				return PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
			else
			{
				return defaultStatus;
			}
		}
		else
		{
			return defaultStatus;
		}
	}

	public static String getPrefix()
	{
		return Radio110959_PlaylistManager.RADIO_110959_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio110959_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. On success it broadcasts PLAYLIST_SAVED
	 * with the file name; on bad input or an IOException it sets ERROR_SAVING and broadcasts an
	 * error carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with a saving loader; onDestroy leaves it alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Radio110959_PlaylistManager.RADIO_110959_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName,null);
	}

	/**
	 * commit writes synchronously, unlike apply, so getStatus and the is* helpers see the new
	 * status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(Radio110959_PlaylistManager.RADIO_110959_PLAYLIST_PREFS_NAME,Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status name so receivers can tell which step failed;
	 * the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName,String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio110959_PlaylistManager.RADIO_110959_BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_STATUS, this.status.name());
		if(fileName != null)
		{
			intent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME, fileName);
		}

		if(playlistId != null)
		{
			intent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return Radio110959_PlaylistManager.loadedPlaylist;
	}

	/**
	 * These helpers check the persisted status rather than the instance field, so they work from
	 * callers that have no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		if(Radio110959_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING)
		{
			return true;
		}

		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus currentStatus = Radio110959_PlaylistManager.getStatus(wrapper);
		if((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING))
		{
			return false;
		}

		return true;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus currentStatus = Radio110959_PlaylistManager.getStatus(wrapper);
		if((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING))
		{
			return false;
		}

		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast path uses broadcastManager, and onCreate runs before any onHandleIntent,
		// so it is always set when a broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is cancelled, but not while saving, so a save in progress is
	 * allowed to finish. An active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, in the order the
	 * intents arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(Radio110959_PlaylistManager.RADIO_110959_ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				long maxAgeMillis = intent.getLongExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_MAX_AGE_MILLISECS,86400000L);
				if((fileName == null) || ("".equals(fileName)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName,null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(fileName,maxAgeMillis);
					// A cancel takes precedence over the result. A playlist that finished loading
					// just as a cancel arrived is discarded, and CANCELLED_LOADING is broadcast
					// instead.
					if((this.cancelled) || this.loader != null && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName,null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(Radio110959_PlaylistManager.RADIO_110959_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The playlist is stored before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							Radio110959_PlaylistManager.loadedPlaylist = playlist;
							loadedIntent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported failure without throwing.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Radio110959_PlaylistManager.RADIO_110959_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if(Radio110959_PlaylistManager.RADIO_110959_ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist stored statically by an earlier load; with none
				// stored, it fails with ERROR_EXPANDING.
				Playlist currentPlaylist = Radio110959_PlaylistManager.loadedPlaylist;
				if(currentPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
				}
				else
				{
					String playlistId = currentPlaylist.id;
					// A missing resource-id extra leaves 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_TRACK_TYPES_RES_ID,0);
					String fileName = intent.getStringExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME);
					// Saving needs the flag set to true and a file name that is not "". A null
					// file name passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_SAVE_AFTER_EXPANDING,false) ? true : false;
					Playlist expandedPlaylist = null;
					if(!this.cancelled)
					{
						if(currentPlaylist != null)
						{
							Resources resources = this.getResources();
							if(resources != null)
							{
								// The expander takes the id, title, author, description and image
								// URL of the current playlist, then builds a new playlist from the
								// four resource arrays.
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if(this.expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.expander.title = currentPlaylist.title;
									this.expander.author = currentPlaylist.author;
									this.expander.description = currentPlaylist.description;
									this.expander.imageUrl = currentPlaylist.imageUrl;
									expandedPlaylist = this.expander.expand(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					else
					{
						// A cancel seen before expansion starts is reported with the playlist id,
						// and the stored playlist is left unchanged.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,currentPlaylist.id);
						return;
					}

					// Catches a cancel that arrived through onStartCommand while expand was
					// running.
					if((this.expander != null) && (this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// The stored playlist is replaced before PLAYLIST_EXPANDED is sent. An
						// optional save that follows overwrites EXPANDED with SAVING, then SAVED
						// or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(Radio110959_PlaylistManager.RADIO_110959_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							Radio110959_PlaylistManager.loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}

						if(saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist,fileName);
						}
					}
					else
					{
						// This is reached when no cancel occurred but no playlist was built, for
						// example because getResources returned null.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,playlistId);
					}
				}
			}
			else if(Radio110959_PlaylistManager.RADIO_110959_ACTION_SAVE.equals(action))
			{
				// SAVE writes the statically stored playlist; if none is stored, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Radio110959_PlaylistManager.loadedPlaylist,intent.getStringExtra(Radio110959_PlaylistManager.RADIO_110959_EXTRA_FILENAME));
			}
			else if(Radio110959_PlaylistManager.RADIO_110959_ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander at once instead of waiting behind the running job. The CANCEL intent is still
	 * passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if((intent != null) && (Radio110959_PlaylistManager.RADIO_110959_ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if(this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(this.expander != null)
			{
				this.expander.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent,flags,startId);
	}
}
