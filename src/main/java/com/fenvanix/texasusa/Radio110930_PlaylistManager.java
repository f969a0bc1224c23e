/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a stored playlist file and may
 * reject it as stale. Expand builds a new playlist from the current one plus four string-array
 * resources, and can save it afterwards. Save writes the current playlist to a file, and the
 * static curPlaylist carries the playlist between these steps and out to callers. Every state
 * change goes through setStatus, which also persists it to SharedPreferences so readStatus and the
 * is* helpers can read it from other contexts, while cancel requests are acted on in
 * onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110930_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names; the preferences file is named with it too, so
	 * setStatus and readStatus share one store.
	 */
	private static final String BCPREFIX = "com.fenvanix.texasusa.Radio110930.PlaylistManager";
	/**
	 * Extra keys use a separate prefix; onHandleIntent reads some keys by literal strings equal to
	 * this prefix plus the suffix, so both must change together.
	 */
	private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.extra";

	private static final String ACTION_LOAD   = BCPREFIX + ".action.LOAD";
	private static final String ACTION_SAVE   = BCPREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = BCPREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = BCPREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED      = BCPREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BCPREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED       = BCPREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = BCPREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR       = BCPREFIX + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_STATUS                   = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + ".PLAYLIST_ID";

	/**
	 * Last status set by this instance; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives the service instance; written by load and
	 * expand, read by expand and save.
	 */
	private static Playlist curPlaylist;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running loader or expander
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;

	public Radio110930_PlaylistManager()
	{
		super("Radio110930_PlaylistManager");
	}

	// Returns an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent( Context appContext, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null,
			appContext, Radio110930_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist; when this extra is absent,
		// onHandleIntent uses one day instead.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Actions and broadcasts share this prefix, so a receiver can recognise any of them by it.
	 */
	public static String actionPrefix()
	{
		return BCPREFIX + ".";
	}

	// Loads a playlist from the given file; returns null if it is missing, stale or could not be read
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist result = null;  // assume this will not succeed
		playlistStore = new Playlist.PlaylistLoader();
		if ( playlistStore != null )
		{
			try
			{
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistStore.load( this, filename );
				// A cancel or a reported failure returns null without setting a new status, so
				// after a failure the status stays LOADING.
				if (playlistStore.isCancelled() || playlistStore.isFailed())
				{
					return result;
				}
				long storedAge = now - playlistStore.timestamp;
				// Example: with a one-day limit of 86,400,000 ms, a file stamped two days ago has
				// an age of 172,800,000 and is STALE; a timestamp in the future gives a negative
				// age and is STALE as well.
				if ( maxAgeMillis > 0 && (( storedAge < 0 ) || ( storedAge > maxAgeMillis )))
				{
					setStatus( PlaylistStatus.STALE );
					return result;
				}
				result = playlistStore.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService is told before onHandleIntent stores the result in curPlaylist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch ( FileNotFoundException fnfex )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioex )
			{
				ioex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences( BCPREFIX, Context.MODE_PRIVATE );
		// With no stored value the result is UNKNOWN; stored values are enum names written by
		// setStatus.
		if ( prefs != null && prefs.contains( "STATUS" ))
		{
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		curPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Null or empty input still produces an error broadcast, carrying the filename when one
		// was given.
		if (( playlist == null ) || ( filename == null ) || ( "".equals( filename )))
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		playlistStore = new Playlist.PlaylistLoader( playlist );
		if ( playlistStore == null )
		{
			return;
		}
		try
		{
			playlistStore.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent btIntent = new Intent();
			btIntent.setAction( BROADCAST_PLAYLIST_SAVED );
			btIntent.addCategory( Intent.CATEGORY_DEFAULT );
			btIntent.putExtra( EXTRA_FILENAME, filename );
			broadcaster.sendBroadcast(btIntent);
			return;
		}
		catch ( IOException ioex )
		{
			ioex.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
		}
		// Reached only after an IOException.
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		// write to SharedPreferences, so other contexts can get status
		SharedPreferences prefs = getSharedPreferences( BCPREFIX, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another context sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError( String fname, String pid )
	{
		Intent btIntent = new Intent();
		btIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		btIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		btIntent.putExtra(EXTRA_STATUS, status.name());
		if (fname != null)
		{
			btIntent.putExtra(EXTRA_FILENAME, fname);
		}
		if (pid != null)
		{
			btIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
		}
		broadcaster.sendBroadcast(btIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return curPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxObject)
	{
		return readStatus(ctxObject) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxObject)
	{
		PlaylistStatus readStatus = readStatus(ctxObject);
		boolean result = (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxObject)
	{
		PlaylistStatus readStatus = readStatus(ctxObject);
		boolean result = (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A save still in progress is left to finish while the status is SAVING; otherwise an
		// active load or save is marked cancelled.
		if (( status != PlaylistStatus.SAVING ) && ( playlistStore != null ) && ( playlistStore.isLoading() || playlistStore.isSaving()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (( playlistExpander != null ) && ( playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
			// The literal key equals EXTRA_MAX_AGE_MILLISECS; a missing extra means one day, while
			// the 0 written by createLoadIntent accepts any age.
			final long maxAgeMillis = intent.getLongExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null)||("".equals(filename)))
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			Playlist result = loadPlaylist( filename, maxAgeMillis );
			// Cancellation is checked before the result, so a cancelled load never replaces
			// curPlaylist even if a playlist came back.
			if (( cancelled ) || (( playlistStore != null ) && ( playlistStore.isCancelled())) || (( playlistExpander != null ) && ( playlistExpander.isCancelled())))
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if ( result != null )
			{
				if ( result != null )
				{
					Intent btIntent = new Intent();
					btIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					btIntent.addCategory(Intent.CATEGORY_DEFAULT);
					curPlaylist = result;
					btIntent.putExtra(EXTRA_FILENAME, filename);
					btIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(btIntent);
				}
			}
			else
			{
				Intent btIntent = new Intent();
				btIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				btIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// after a reported failure.
				btIntent.putExtra(EXTRA_STATUS, status.name());
				btIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(btIntent);
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action))
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist result = null;
				final Playlist current = curPlaylist;
				if ( current != null )
				{
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String pId = current.id;
					boolean saveAfterExpanding = false;
					String fname = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (( !"".equals( fname )) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )))
					{
						saveAfterExpanding = true;
					}
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, current.id );
						return;
					}
					else if ( current != null )
					{
// load contents of resources
						Resources res = getResources();
						if ( res != null )
						{
							playlistExpander = new Playlist.PlaylistExpander( current.id, current.title );
							if ( playlistExpander != null )
							{
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );

								// Metadata is copied from the current playlist so the expanded one
								// keeps it; only the track arrays come from resources.
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.author = current.author;
								playlistExpander.category = current.category;
								result = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// The expander's cancelled state is checked before the null result, so a
					// cancel is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (( playlistExpander != null ) && ( playlistExpander.isCancelled()))
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pId );
						return;
					}
					if ( result == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, pId );
						return;
					}
// set status & broadcast result
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService receives the expanded playlist. curPlaylist
					// becomes result just below.
					AudioService.onPlaylistExpanded(result);
					if ( result != null )
					{
						Intent btIntent = new Intent();
						btIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						btIntent.addCategory(Intent.CATEGORY_DEFAULT);
						curPlaylist = result;
						btIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(btIntent);
					}
					// Saving runs only after the EXPANDED broadcast, and its own SAVING and SAVED
					// or error status then replaces EXPANDED.
					if ( saveAfterExpanding )
					{
						savePlaylist( result, fname );
					}
					return;
				}
			// With no current playlist to expand, the error broadcast carries neither a filename
			// nor an id.
			setStatus( PlaylistStatus.ERROR_EXPANDING );
			broadcastError( null, null );
			return;
		}
		else if (ACTION_SAVE.equals(action) )
			{
				String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever curPlaylist holds; if nothing was loaded or expanded, this ends
				// in ERROR_SAVING.
				savePlaylist( curPlaylist, filename );
				return;
		}
		else if (ACTION_CANCEL.equals(action) )
			{
				// handled in onStartCommand
				return;
			}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a load or expand still running on the worker thread.
		if (( intent != null && ACTION_CANCEL.equals(intent.getAction()) ))
		{
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// The cancel intent is still passed on to the queue below, where onHandleIntent
			// ignores it.
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
