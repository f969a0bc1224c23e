/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the loaded playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the loaded playlist to a file. Each step
 * records a PlaylistStatus in memory and in private shared preferences, which the static is*
 * helpers read, and reports its outcome as a local broadcast. Load and expand results go into the
 * static loadedPlaylist, so EXPAND and SAVE need an earlier load or setLoadedPlaylist. CANCEL
 * takes effect in onStartCommand through the volatile loader, expander and cancelled fields.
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

/**
 * Background service that loads, expands and saves playlists and broadcasts the results locally.
 */
public class Radio110967_PlaylistManager extends IntentService {

	/** Notifications of playlist change.                      */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Shared by every instance in the process; replaced by a successful load or expand, and read
	 * by EXPAND and SAVE as their input.
	 */
	private static Playlist            loadedPlaylist;
	/**
	 * Mirrors the value setStatus last persisted; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus     status          = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in use are kept in fields so a CANCEL handled on the main thread can
	 * reach work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL and not cleared within this instance, so any LOAD or EXPAND it handles
	 * afterwards reports a cancelled status.
	 */
	private volatile boolean            cancelled;

	/**
	 * Namespace prefix of this service's intent actions and broadcasts.
	 */
	public static String getPrefix() {
		return "com.fenvanix.texasusa.Radio110967.PlaylistManager.";
	}

	/**
	 * Used to add the appropriate information to the playlist load Intent that triggers a load of the playlist file.
	 * @param   context     The context (probably an activity).
	 * @param   filename    The filename of the playlist file.
	 * @return  The playlist load Intent.
	 */
	static Intent createLoadIntent( Context context, final String filename ) {
		// The action string must match the one compared in onHandleIntent.
		Intent intent = new Intent(
				getPrefix() + "action.LOAD",
				null,
				context,
				Radio110967_PlaylistManager.class );
		intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",          filename );
		// A max age of 0 turns off the staleness check in loadPlaylistFile; without this extra
		// onHandleIntent would default to 24 hours.
		intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L       );
		return intent;
	}

	/**
	 * Attempts to load a manifest file for the given filename.
	 * @return  A Playlist instance if that file was successfully loaded; null otherwise.
	 */
	private Playlist loadPlaylistFile(
			final String filename,
			final long   maxAge ) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before loading so the age compares the file's recorded timestamp with the
				// moment the load began.
				final long loadBeginDate = System.currentTimeMillis();
				loader.load( this, filename );
				// A cancelled or failed load leaves the status as the caller set it (LOADING) and
				// returns null; onHandleIntent then tells the two apart by asking the loader.
				if ( ! loader.isCancelled() && ! loader.isFailed() ) {
					final long age = (loadBeginDate - loader.timestamp);
					// Example: with maxAge 86,400,000 (24 hours), a timestamp 90,000,000 ms before
					// loadBeginDate gives STALE and a null result; a negative age, meaning a
					// timestamp after the load began, is also stale, while maxAge 0 or less
					// accepts any age.
					if ( (maxAge > 0L) && ((age < 0L) || (age > maxAge)) ) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						result = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded( result );
					}
				}
			}
			catch ( final FileNotFoundException ex ) {
				// A missing file becomes NOT_FOUND instead of ERROR_LOADING; this catch must
				// precede the IOException one because FileNotFoundException is its subclass.
				setStatus( PlaylistStatus.NOT_FOUND      );
			}
			catch ( final IOException           ex ) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * Read the current playlist manager status from shared preferences.
	 * @return  The current persistent status.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus result           = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.fenvanix.texasusa.Radio110967.PlaylistManager",
				Context.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			final String key = "STATUS";
			if ( sharedPrefs.contains( key ) ) {
				final String statusName = sharedPrefs.getString( key, PlaylistStatus.UNKNOWN.name() );
				// Enum.valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result                  = PlaylistStatus.valueOf( statusName );
			}
		}
		return result;
	}

	/**
	 * Creates a playlist manager
	 */
	public Radio110967_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super( "Radio110967_PlaylistManager" );
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param   playlist    The playlist to be saved. If null or invalid, an
	 *                      error broadcast with status ERROR_SAVING occurs.
	 * @param   filename    The desired filename of the saved playlist.
	 */
	private void savePlaylist( Playlist playlist, final String filename ) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if ( (playlist != null) && (filename != null) && ! "".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				// On success the method returns early, so the error status and broadcast below run
				// only for rejected input or an IOException.
				setStatus( PlaylistStatus.SAVED );

				Intent intent = new Intent();
				intent.setAction(
						getPrefix() +
						"broadcast.PLAYLIST_SAVED" );
				intent.addCategory(
						Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename );
				broadcaster.sendBroadcast( intent );
				return;
			}
			catch ( IOException ex ) {
				ex.printStackTrace();
			}
		}
		// Status must be set first because broadcastError copies the current status into the
		// broadcast.
		setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null  );
	}

	/**
	 * Convenience wrapper for setting the current state of the playlist
	 * manager (in memory and persistent).
	 * @param   statusIn    The new status.
	 */
	private void setStatus( PlaylistStatus statusIn ) {
		status          = statusIn;
		// Written under key STATUS in the same preferences file readStatus reads; commit writes
		// synchronously, so the is* helpers see the new value once this returns.
		final SharedPreferences         sharedPrefs = getSharedPreferences(
				"com.fenvanix.texasusa.Radio110967.PlaylistManager",
				Context.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Sends broadcast.ERROR with the current status, adding filename and playlist id only when
	 * non-null, so receivers must treat both extras as optional.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction(
				getPrefix() +
						"broadcast.ERROR" );
		intent.addCategory(
				Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.STATUS",      status.name() );
		if ( filename   != null ) {
			intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",    filename   );
		}
		if ( playlistId != null ) {
			intent.putExtra( "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcaster.sendBroadcast( intent );
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the in-memory field, so any component with a
	 * ContextWrapper can call them without a service instance.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status;
		status = Radio110967_PlaylistManager.readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status;
		status = Radio110967_PlaylistManager.readStatus( context );
		return
				status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status;
		status = Radio110967_PlaylistManager.readStatus( context );
		return
				status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path in onHandleIntent and savePlaylist uses this manager.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, in which
		// case the loader belongs to a save and is left to finish.
		if (
				    (status         != PlaylistStatus.SAVING) &&
						(loader         != null  ) &&
						(loader.isPending ()    ||
							loader.isRunning ()) ) {
			loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
				(expander       != null  ) &&
						(expander.isPending() ||
								expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Handles the load, expand and save requests.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread one queued intent at a time, so LOAD,
		// EXPAND and SAVE never overlap within one instance.
		if ( intent != null ) {
			String action = intent.getAction();
			if (
					(getPrefix() +
					"action.LOAD").equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				// get playlist manifest information
				String filename =                       intent.getStringExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME"              );
				// Without the MAX_AGE_MILLISECS extra the limit is 24 hours (86,400,000 ms);
				// createLoadIntent always sets 0, which disables the age check.
				long   maxAge   = intent.getLongExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L );

				if ( filename != null && !"".equals( filename ) ) {
					Playlist  result = loadPlaylistFile(
							filename,
							maxAge   );
					// Cancellation is checked before the result, so a cancelled load is reported
					// through broadcastError even if it produced a playlist.
					if (
							cancelled ||
									((loader   != null) &&    loader.isCancelled() ) ||
									((expander != null) &&  expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else {
						if ( result != null ) {
							if ( result != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										getPrefix() +
												"broadcast.PLAYLIST_LOADED" );
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT );
								// Stored before the broadcast is sent so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = result;
								broadcastIntent.putExtra(
										"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename );
								broadcastIntent.putExtra(
										"com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", result.id );
								broadcaster.sendBroadcast( broadcastIntent );
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getPrefix() +
											"broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra(
									"com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name() );
							broadcastIntent.putExtra(
									"com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename );
							broadcaster.sendBroadcast( broadcastIntent );
						}
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
				}
			}
			else if (
				
					(getPrefix() +
					"action.EXPAND").equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// EXPAND works on whatever playlist the last load or expand left in
				// loadedPlaylist.
				final Playlist      playlist = loadedPlaylist;
				if ( playlist != null ) {
					final String        playlistId      = playlist.id;
					// Each resource id defaults to 0 when its extra is absent;
					// Resources.getStringArray throws Resources.NotFoundException for an id it
					// cannot resolve.
					final int filesResId       = intent.getIntExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID"            , 0                 );
					final int titlesResId      = intent.getIntExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID"           , 0                 );
					final int descriptionsResId= intent.getIntExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID"     , 0                 );
					final int typesResId       = intent.getIntExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID"      , 0                 );
					final String        filename        =               intent.getStringExtra ( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME"               );
					// Example: a null filename passes the empty-string test, so save follows
					// SAVE_AFTER_EXPANDING, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean save            = (! "".equals( filename ) && intent.getBooleanExtra( "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ));
					Playlist    expandedPlaylist= null;
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null ) {
						Resources resources       = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title );
							if ( expander != null ) {
								final String[]    fileArray = resources.getStringArray( filesResId        );
								final String[]  titleArray = resources.getStringArray( titlesResId       );
								final String[]descArray  = resources.getStringArray( descriptionsResId );
								final String[]typeArray  = resources.getStringArray( typesResId        );
								Playlist.PlaylistExpander innerExpander = expander;
								// Description, author and image URL come from the loaded playlist
								// so the expanded one keeps them.
								innerExpander.description = playlist.description;
								innerExpander.author     = playlist.author;
								innerExpander.imageUrl       = playlist.imageUrl;
								expandedPlaylist =
										innerExpander.expand(
												fileArray,
												titleArray,
												descArray,
												typeArray  )
												.build();
							}
						}
					}

					// Cancellation during expansion takes precedence over any result; otherwise a
					// null result means expansion failed.
					if (
							((expander != null) && ( expander.isCancelled() )) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null ) {
						setStatus ( PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before loadedPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded ( expandedPlaylist );

						if ( expandedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getPrefix() +
											"broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT );
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcaster.sendBroadcast( broadcastIntent );
						}
						if ( save ) {
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// to SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else {
						setStatus ( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else {
					// Without a loaded playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus ( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( (getPrefix() + "action.SAVE").equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );

				// SAVE always writes loadedPlaylist; savePlaylist reports ERROR_SAVING when there
				// is none.
				final Playlist playlist        = loadedPlaylist;
				final String           filename        =               intent.getStringExtra( "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
			}
			else if ( (getPrefix() + "action.CANCEL").equals( action ) ) {
				// provided for completeness; cancels are actually
				// handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )  {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// and expander while the worker is still busy; the CANCEL intent itself is still passed to
		// super and reaches onHandleIntent, where it does nothing.
		if ( intent != null ) {
			String action = intent.getAction();
			if (
					(getPrefix() +
					"action.CANCEL").equals( action ) ) {
				cancelled     = true;
				if ( loader   != null ) {
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
