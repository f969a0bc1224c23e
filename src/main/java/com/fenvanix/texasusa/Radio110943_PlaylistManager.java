/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by intent action. Each outcome is reported through
 * LocalBroadcastManager broadcasts that carry filename, playlist id or status extras. A static
 * current playlist is shared with callers: a successful load or expand replaces it, and a save
 * writes it out. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can read it from any ContextWrapper without a service
 * instance. A cancel intent is acted on in onStartCommand, where it flags the running loader and
 * expander.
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

/**
 * An {@link IntentService} subclass for handling playlist tasks asynchronously
 * on a background thread.
 */
public class Radio110943_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and stays available to getCurrentPlaylist and
     * to the next expand or save request after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * These action strings select the branch in onHandleIntent; the cancel action does its work
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.fenvanix.texasusa.Radio110943.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.fenvanix.texasusa.Radio110943.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.fenvanix.texasusa.Radio110943.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.texasusa.Radio110943.PlaylistManager.action.CANCEL";

    // broadcast actions:
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation; receivers tell stale,
     * missing and unreadable files apart by its EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used for every failure and cancellation of load, expand and save; EXTRA_STATUS names which
     * one it was.
     */
    private static final String BROADCAST_ERROR = "com.fenvanix.texasusa.Radio110943.PlaylistManager.broadcast.ERROR";

    // defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * The four *_RES_ID extras hold resource ids of string arrays that expansion reads with
     * getStringArray.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Keys placed on outgoing broadcasts rather than read from requests.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";



    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the cancel action and never cleared, so every later load or expand handled by
     * the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Serves as the preferences file name and, with a trailing dot, as the prefix returned by
     * getActionPrefix.
     */
    private static final String PREF_NAME = "com.fenvanix.texasusa.Radio110943.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio110943_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio110943_PlaylistManager");

    }

    // **** convenience methods for external callers ****
    // loading
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent for this service, to be passed to startService.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio110943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist, so a file of any age loads;
        // the 24-hour default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for stale, missing, unreadable, failed or cancelled loads; a failed or
     * cancelled loader sets no status here, leaving LOADING for onHandleIntent to act on.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // check the file date:
                    long fileDate = loader.timestamp;
                    // Example: maxAge 86,400,000 ms (24 h) and a file 30 h old give age
                    // 108,000,000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned; a negative age (timestamp in the future) is also stale.
                    long age = now - fileDate;
                    if (maxAge > 0L)
                    {
                        if (age < 0L || age > maxAge)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // status
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // Gives "com.fenvanix.texasusa.Radio110943.PlaylistManager.", the prefix shared by the
        // action and broadcast strings above.
        return PREF_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Sets the playlist that a later expand or save request will work on.
        Radio110943_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean isExpanding = false;
        // Reads the persisted status, so the answer reflects the last setStatus call even after
        // the service has stopped.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
        {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            isBusy = true;
        }
        return isBusy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            isBusy = true;
        }
        return isBusy;
    }

    // **** internal methods ****
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // persist it so that getStatus() can read it:
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so getStatus on another thread sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename is rejected without attempting a write.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see it; onDestroy does not mark it cancelled while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which is reached only when save
                // throws.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the error status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // for broadcasting messages:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader busy saving is not marked cancelled on destroy; a running or pending expander
        // is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Persisted before the filename check, so isLoadingOrExpanding returns true from
                // this point.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the 24-hour default applies
                // only to intents built elsewhere.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a loaded playlist: currentPlaylist is then left
                    // unchanged. A cancelled expander left from an earlier expansion also counts
                    // here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come
                // first; with none, ERROR_EXPANDING is broadcast with no ids.
                Playlist fromPlaylist = currentPlaylist;
                Playlist toPlaylist = null;
                if (fromPlaylist != null)
                {
                    String playlistId = fromPlaylist.id;

                    // A missing resource id extra is read as 0, which getStringArray cannot
                    // resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before expansion began; currentPlaylist stays
                    // as it was.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else if (fromPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Reads the volatile field once; the source playlist's
                                // description, owner class, category and image URL are then
                                // carried over to the expanded playlist.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = fromPlaylist.description;
                                currentExpander.ownerClassName = fromPlaylist.ownerClassName;
                                currentExpander.category = fromPlaylist.category;
                                currentExpander.imageUrl = fromPlaylist.imageUrl;

                                toPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during expand gives CANCELLED_EXPANDING
                    // even when a playlist was built, and currentPlaylist is not replaced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (toPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(toPlaylist);

                        if (toPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after AudioService has been told,
                            // matching the order in the comment above.
                            currentPlaylist = toPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(toPlaylist, saveFilename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or missing filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // sees intents only after earlier ones finish; checking here lets a cancel reach the
            // job already running.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf requests the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, the cancel intent included, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
