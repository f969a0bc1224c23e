/*
 * Runs playlist work on an IntentService worker thread, which handles queued intents one at a
 * time: each intent loads a playlist file, expands the current playlist from four string-array
 * resources, or saves it. Results go out as local broadcasts that carry only a filename and
 * playlist id, so receivers get the Playlist itself through the static currentPlaylist. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static status helpers work without a service instance. A cancel intent is acted on in
 * onStartCommand on the main thread: it flags the service and cancels the live loader and
 * expander, which the worker thread checks after each stage. Expand needs a loaded currentPlaylist
 * first, and a plain save writes whatever currentPlaylist holds at that moment.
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

public class Radio110954_PlaylistManager extends IntentService
{
    // ---------- Constants --------------------------------------------------------------------------------------------

    public static String getActionPrefix()
    {return "com.fenvanix.texasusa.Radio110954.PlaylistManager.";}

    /**
     * Every broadcast and intent action below is built from this prefix. The extras use a
     * different prefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    // Broadcast Actions
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    // Intent Actions
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.extra.";
    /**
     * The literal keys used in the not-loaded broadcast in onHandleIntent spell out the same
     * strings as EXTRA_STATUS and EXTRA_FILENAME, so receivers can read both kinds of broadcast
     * with these constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * This is the shared-preferences key under which setStatus writes the status name and
     * readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    // Assorted defaults
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L // Seconds
        *60 // Minutes
        *60 // Hours
        *24; // Days


    // ---------- Members ----------------------------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so it outlives any one service instance and is shared with every caller
     * of getCurrentPlaylist and setCurrentPlaylist. It holds the last loaded playlist, then the
     * expanded one once expansion succeeds.
     */
    private static Playlist currentPlaylist;

    // Broadcast Manager for sending notifications.
    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread sets this field, and onStartCommand and onDestroy read it on the main
     * thread, hence volatile. Each load or save replaces it, so a cancel reaches only the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The main thread cancels this through the same volatile handoff as loader. It keeps the last
     * expander even after expansion ends.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only a cancel intent sets this flag, and nothing here resets it. Every load or expand that
     * this instance handles afterwards therefore ends in a cancelled status.
     */
    private volatile boolean cancelled;


    // ---------- Constructors --------------------------------------------------------------------------------------------------------------

    public Radio110954_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio110954_PlaylistManager");
    }


    // ---------- Static Methods ------------------------------------------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // The max age of 0 turns off the age check in loadPlaylist, so a saved copy is accepted
        // whatever its timestamp. Without this extra, the default of one day would apply.
        final Intent intent = new Intent(ACTION_LOAD,null,context,Radio110954_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored name back
     * into the enum, and setStatus always writes name() for exactly this round trip.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.texasusa.Radio110954.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            final String rawStatus = prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(rawStatus);
        }

        return result;
    }

    /**
     * Each helper reads the persisted status, so it reflects the last setStatus call, even one
     * made by an instance that no longer exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        final boolean result = currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;

        return result;
    }

    static Playlist getCurrentPlaylist()
    {return currentPlaylist;}

    static void setCurrentPlaylist(Playlist playlist)
    {currentPlaylist = playlist;}


    // ---------- Public Methods ------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the Broadcast Manager to use for sending broadcasts to interested parties.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // status is read on the main thread while the worker thread may be writing it, which is
        // why the field is volatile.
        if (status != PlaylistStatus.SAVING)
        {
            // A save in progress is left to finish.

            if (loader != null)
            {
                // The loader's state is set directly rather than through a cancel call.
                // loadPlaylist then sees isCancelled and returns null.
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            // The expander is cancelled whatever the status, including during a save that follows
            // an expansion.
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // There is no action to dispatch, so the intent is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        // ---------- Load ---------------------------------------------------------------------------------------------------------------------

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Callers that omit the extra get DEFAULT_MAX_AGE_MILLISECS, which is 1000·60·60·24 =
            // 86,400,000 ms (one day). A value of 0 or less skips the age check entirely.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);

            // The error broadcast carries ERROR_LOADING. It includes the filename extra only when
            // the filename is an empty string, because broadcastError leaves out null values.
            if (playlistFilename == null || "".equals(playlistFilename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename,null);
                return;
            }

            // Load the playlist.
            Playlist playlist = loadPlaylist(playlistFilename,maxAgeMillis);

            // Cancellation is checked after the load, because a cancel can arrive on the main
            // thread while loadPlaylist runs. The expander check sees the expander left over from
            // an earlier expand in this instance.
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename,null);
                return;
            }

            // Did we get one?
            if (playlist == null)
            {
                // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader reported failure without throwing, it is still
                // LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS",status.name());
                broadcastIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                // Yes!

                // Broadcast the loaded playlist.
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before sendBroadcast, so a receiver calling
                    // getCurrentPlaylist gets the playlist named by the broadcast id.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME,playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }

        // ---------- Expand -------------------------------------------------------------------------------------------------------------------

        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // This is normally the playlist published by a previous ACTION_LOAD, or one set
            // through setCurrentPlaylist.
            Playlist playlist = currentPlaylist; // The current (pre-expanded) playlist.
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }

            // The id is captured here so that the error broadcasts further down can still name the
            // playlist.
            final String playlistId = playlist.id;

            // Grab the resource ID's of the string arrays needed for expanding the playlist.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still lets the flag through, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename)
                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

            Playlist expandedPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlist.id);
                return;
            }
            else
            {
                if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is stored in the field before expand runs, so a cancel
                        // arriving meanwhile can stop it.
                        expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
                        }
                    }
                }
            }

            // This catches a cancel that arrived while expand was running.
            if ((expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlistId);
                return;
            }

            if (expandedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,playlistId);
                return;
            }




            // The status becomes EXPANDED before AudioService is told, so anything checking
            // isExpanding during that call already sees expansion as finished.
            setStatus(PlaylistStatus.EXPANDED);

            // This receives the expanded playlist. currentPlaylist switches to the expanded one
            // just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Broadcast the expanded playlist.
            if (expandedPlaylist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // As with loading, the static is switched to the expanded playlist before the
                // broadcast so that receivers can fetch it.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist.
            if (saveAfter)
                savePlaylist(expandedPlaylist,filename);
        }

        // ---------- Save ---------------------------------------------------------------------------------------------------------------------

        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist checks its inputs and sets SAVING again. Setting it here first means
            // onDestroy leaves the loader alone from this point on.
            setStatus(PlaylistStatus.SAVING);

            // This may be the loaded or the expanded playlist, depending on which action last
            // succeeded.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist,filename);
        }

        // ---------- Cancel -------------------------------------------------------------------------------------------------------------------

        else if (ACTION_CANCEL.equals(action))
        {
            // Handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while the worker thread is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service also triggers onDestroy, which repeats the loader and
                // expander checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent,flags,startId);
    }


    // ---------- Private Methods ----------------------------------------------------------------------------------------------------------

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Each load replaces any earlier loader, which is what makes a later cancel reach this
        // one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this,playlistFilename);

                // A cancel or failure returns null without changing the status, so the status
                // stays LOADING for the caller to handle.
                if (loader.isCancelled() || loader.isFailed())
                    return null;

                // For example, a timestamp 90,000,000 ms before now, checked against the one-day
                // default of 86,400,000, gives extraMillis = 90,000,000, which marks the copy
                // STALE. A timestamp later than now makes the value negative, which is also
                // treated as stale.
                long extraMillis = now - loader.timestamp;

                // Check load time.
                if (maxAgeMillis > 0)
                {
                    // Only check maximum age, not minimum.
                    if (extraMillis < 0 || extraMillis > maxAgeMillis)
                    {
                        // Too early or too long ago.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // We got the playlist.
                playlist = loader.getPlaylist(this);
                // AudioService is notified after FRESH is recorded and before onHandleIntent
                // publishes currentPlaylist and sends the loaded broadcast.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the given file through a new loader. It reports SAVED plus a saved
     * broadcast, or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader built around the playlist replaces the field, so a cancel or onDestroy targets
        // the loader that is doing the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this,filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * The field is updated for this instance, and the same value is persisted for the static
     * readers. commit() writes synchronously, so once this returns, readStatus already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.fenvanix.texasusa.Radio110954.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS,status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present and is how receivers tell the error kinds apart. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
