/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome through LocalBroadcastManager broadcasts and writes a status
 * name to SharedPreferences, which other components read through readStatus and the is* helpers. A
 * successful LOAD stores its playlist in the static currentPlaylist. EXPAND reads currentPlaylist,
 * builds an expanded playlist from four string-array resources, replaces currentPlaylist with it
 * and can then save it, so EXPAND needs a prior LOAD or setCurrentPlaylist call. CANCEL is handled
 * on the main thread in onStartCommand through volatile flags that the worker thread checks.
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

public class Radio110950_PlaylistManager extends IntentService
{
    /**
     * Every action string starts with getActionPrefix(): the action.* values are requests sent to
     * this service, and the broadcast.* values are the replies it sends.
     */
    private static final String   ACTION_LOAD                            = getActionPrefix() + "action.LOAD";
    private static final String   ACTION_EXPAND                          = getActionPrefix() + "action.EXPAND";
    private static final String   ACTION_SAVE                            = getActionPrefix() + "action.SAVE";
    private static final String   ACTION_CANCEL                          = getActionPrefix() + "action.CANCEL";
    private static final String   ACTION_PLAYLIST_LOADED                 = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String   ACTION_PLAYLIST_EXPANDED               = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String   ACTION_PLAYLIST_SAVED                  = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String   ACTION_ERROR                           = getActionPrefix() + "broadcast.ERROR";
    private static final String   ACTION_PLAYLIST_NOT_LOADED             = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * These four extras have package access so other classes in the package can put or read them;
     * the rest are used only inside this class.
     */
    static final         String   EXTRA_FILENAME                         = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    static final         String   EXTRA_PLAYLIST_ID                      = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    static final         String   EXTRA_FILES_RES_ID                     = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    static final         String   EXTRA_TITLES_RES_ID                    = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String   EXTRA_DESCRIPTIONS_RES_ID              = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String   EXTRA_TRACK_TYPES_RES_ID               = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String   EXTRA_SAVE_AFTER_EXPANDING             = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String   EXTRA_MAX_AGE_MILLISECS                = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String   EXTRA_STATUS                           = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    /**
     * This is the prefix with its trailing dot removed, giving
     * "com.fenvanix.texasusa.Radio110950.PlaylistManager" as the preferences file name.
     */
    private static final String   PLAYLIST_SHARED_PREFS                  = getActionPrefix().substring( 0, getActionPrefix().length() - 1 );
    private static final String   PLAYLIST_STATUS_KEY                    = "STATUS";
    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
     * onCreate has run.
     */
    private              LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent replaces these objects on the worker thread.
     */
    private              volatile Playlist.PlaylistLoader loader;
    private              volatile Playlist.PlaylistExpander            expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static       Playlist currentPlaylist;
    /**
     * Holds the value from the last setStatus call of this instance and is included in broadcasts;
     * the persisted copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set by ACTION_CANCEL and never cleared in this class, so once it is true, every later
     * LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private          volatile boolean cancelled;

    public Radio110950_PlaylistManager()
    {
        super( "Radio110950_PlaylistManager" );        // Used to name the worker thread, important only for debugging.
    }

    /**
     * Every action string and the preferences file name are derived from this value.
     */
    public static String getActionPrefix()
    {
        return "com.fenvanix.texasusa.Radio110950.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted when the service is destroyed, but a load in
        // progress is cancelled by setting the loader state directly.
        if( status != PlaylistStatus.SAVING )
        {
            if( loader != null )
            {
                if( loader.isLoading() || loader.isSaving() )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // request loader destroy
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if( expander != null )
        {
            if( expander.isRunning() || expander.isPending() )
            {
                expander.cancel();    // request expander destroy
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued. Cancelling here
     * takes effect while a job is still running, whereas onHandleIntent would only see the CANCEL
     * intent after the current job ends.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        if( intent != null )
        {
            if( ACTION_CANCEL.equals( intent.getAction() ) )
            {
                cancelled = true;
                if( loader != null )
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // request loader destroy
                }
                if( expander != null )
                {
                    expander.cancel();    // request expander destroy
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it when it comes round.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests run one after another in
     * the order they arrived.
     */
    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms. createLoadIntent passes 0
                // instead, which turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );    // one day by default
                // A missing or empty filename skips loading and ends as ERROR_LOADING.
                if( null != filename && !"".equals( filename ) )
                {
                    final Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if( cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( null != playlist )
                    {
                        if( null != playlist )
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist changes only on a successful load; a failed load
                            // keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                    }
                    else // playlist is null
                    {
                        // EXTRA_STATUS carries the reason that loadPlaylist set: STALE, NOT_FOUND
                        // or ERROR_LOADING. If the loader reported failure, the status is still
                        // LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                        notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcaster.sendBroadcast( notLoadedIntent );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }

            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                // The source playlist is whatever the last successful LOAD, EXPAND or
                // setCurrentPlaylist left in currentPlaylist.
                setStatus( PlaylistStatus.EXPANDING );
                final Playlist streamPlaylist = currentPlaylist;
                if( null != streamPlaylist )
                {
                    final String playlistId = streamPlaylist.id;
                    // Callers must supply all four array resource ids; the default 0 is not a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String savedSource = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty filename turns saving off. A null filename passes this test, and if
                    // the flag is true savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals( savedSource ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the request before an expander
                    // is created.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, streamPlaylist.id );
                        return;
                    }
                    else if( null != streamPlaylist )
                    {
                        final Resources resources = getResources();
                        if( null != resources )
                        {
                            // Each EXPAND creates a new expander and stores it in the field, so
                            // onStartCommand or onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander( streamPlaylist.id, streamPlaylist.title );    // creates new expander
                            if( null != expander )
                            {
                                final String[] files = resources.getStringArray( filesResId );
                                final String[] titles = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descResId );
                                final String[] typeStrings = resources.getStringArray( typesResId );
                                // Metadata is copied so the expanded playlist keeps the category,
                                // description, author and image of its source.
                                expander.category = streamPlaylist.category;
                                expander.description = streamPlaylist.description;
                                expander.author = streamPlaylist.author;
                                expander.imageUrl = streamPlaylist.imageUrl;
                                expandedPlaylist = expander.expand( files, titles, descriptions, typeStrings ).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any result that expand produced.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if( null != expandedPlaylist )
                    {
                        // The status is EXPANDED when listeners get the broadcast; if a save
                        // follows, it moves on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService receives the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded( expandedPlaylist );
                        if( null != expandedPlaylist )
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the source, so a later SAVE or EXPAND
                            // works on the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                        if( saveAfterExpanding )
                        {
                            savePlaylist( expandedPlaylist, savedSource );
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }

            }
            else if( ACTION_SAVE.equals( action ) )
            {
                // SAVE always writes currentPlaylist; if it is null or the filename is empty, the
                // result is ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( currentPlaylist, filename );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and by EXPAND when saving after expanding. It broadcasts
     * PLAYLIST_SAVED on success and ERROR with the filename otherwise.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if( null != playlist && null != filename && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );    // set it again in case it was done after expanding
            // The new loader replaces the field, so onDestroy sees it; because the status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader( playlist );    // reuse loader for saving
            if( null == loader ) return;
            try
            {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                broadcaster.sendBroadcast( broadcastIntent );
                return;
            }
            catch( IOException ignored )
            {
                // After the trace is printed, control falls through to the shared error path
                // below.
                ignored.printStackTrace();
            }
        }
        // Reached when the playlist or filename is invalid, or when save threw an IOException.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Returns a playlist only on the fresh path, which is also the only path that sets FRESH and
     * notifies AudioService. In every other case it returns null, and the status it leaves behind
     * explains why.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if( null == loader ) return playlist;
        try
        {
            // The time is taken before loading, so time spent in load does not add to the measured
            // age.
            final long now = System.currentTimeMillis();
            loader.load( this, filename );
            // These early returns leave the status at LOADING.
            if( loader.isCancelled() ) return playlist;
            if( loader.isFailed() ) return playlist;
            final long age = now - loader.timestamp;
            // A value of 0 or less turns off the check. For example, with a maximum of 86,400,000
            // and a timestamp 90,000,000 ms before now, the age exceeds the maximum and the result
            // is STALE. A timestamp later than now gives a negative age, which is also treated as
            // stale.
            if( maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs) )
            {
                setStatus( PlaylistStatus.STALE );
                return null;
            }
            else
            {
                playlist = loader.getPlaylist( this );
                setStatus( PlaylistStatus.FRESH );
                AudioService.onPlaylistLoaded( playlist );
                return playlist;
            }
        }
        catch( FileNotFoundException ex )
        {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    /**
     * Builds an explicit intent for this service whose maximum age of 0 accepts a cached playlist
     * of any age.
     */
    static Intent createLoadIntent( final Context context, final String filename )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, context, Radio110950_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );    // no maximum age
        return intent;
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after
     * setStatus returns sees the new value.
     */
    private void setStatus( final PlaylistStatus aStatus )
    {
        status = aStatus;
        final SharedPreferences playlistSharedPrefs = getSharedPreferences( PLAYLIST_SHARED_PREFS, MODE_PRIVATE );
        if( playlistSharedPrefs != null )
        {
            final SharedPreferences.Editor editor = playlistSharedPrefs.edit();
            if( editor != null )
            {
                editor.putString( PLAYLIST_STATUS_KEY, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored. The stored string is always an enum name
     * written by setStatus, which valueOf can parse.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistSharedPrefs = contextWrapper.getSharedPreferences( PLAYLIST_SHARED_PREFS, MODE_PRIVATE );
        if( playlistSharedPrefs != null && playlistSharedPrefs.contains( PLAYLIST_STATUS_KEY ) )
        {
            s = PlaylistStatus.valueOf( playlistSharedPrefs.getString( PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
        }
        return s;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * The status name is always included; the filename and playlist id are included only when they
     * are non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction( ACTION_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( errorIntent );
    }

    /**
     * Reads the persisted value, so the answer reflects the last status written by any instance of
     * the service.
     */
    static boolean isUpdatingOrExpanding( ContextWrapper contextWrapper )
    {
        final PlaylistStatus s = readStatus( contextWrapper );
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        final PlaylistStatus s = readStatus( contextWrapper );
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
}
