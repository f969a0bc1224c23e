/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying the filename, the playlist id or
 * the status name. Every status change is written to private SharedPreferences under "STATUS", so
 * the static readStatus and is... helpers can query progress from any context while the work runs.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * then read, so EXPAND ends in ERROR_EXPANDING unless a LOAD or setCurrentPlaylist has supplied
 * one. CANCEL is acted on in onStartCommand on the main thread, which sets a flag and stops the
 * loader and expander held in volatile fields.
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

public class Radio110965_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts read it for their
     * STATUS extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing in this class clears it, so it holds for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives service instances; LOAD writes it, EXPAND reads and replaces it, SAVE
     * reads it, and the static accessors expose it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without the
     * extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlist) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio110965_PlaylistManager.class);
        i.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", playlist);
        i.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. Only the last four set a status of their own.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Held in the field rather than a local so that a CANCEL or onDestroy on the main thread
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;
        try {
            long now;
            long age;
            // now is taken before load, so the time spent loading does not count toward the age.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.isFailed())
                return playlist;
            age = now - loader.timestamp;
            // With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000, over the
            // limit, so the result is STALE; a timestamp later than now gives a negative age and
            // is also stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException eFnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException eIo) {
            eIo.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Return UNKNOWN status by default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix minus its trailing dot,
        // "com.fenvanix.texasusa.Radio110965.PlaylistManager", the same file that setStatus
        // writes.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // A stored string that matches no PlaylistStatus name makes valueOf throw
        // IllegalArgumentException.
        if(preferences != null && preferences.contains("STATUS"))
        {
            // Read the "saved" status from the preferences
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110965.PlaylistManager.";
    }

    public Radio110965_PlaylistManager() {
        super("Radio110965_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an ERROR broadcast;
     * otherwise the result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy and onStartCommand can reach it; onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new value is stored before the worker thread moves on,
     * and other components calling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if(preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null)
            return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper what) {
        return readStatus(what) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper what) {
        PlaylistStatus status = readStatus(what);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper what) {
        PlaylistStatus status = readStatus(what);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any onHandleIntent, so every broadcast has a
        // manager to go through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only stop the *loader* if the service isn't saving.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled only while it is pending or running; one that has already
        // finished is left alone.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent passes 0, which
                // disables the check.
                long maxAgeMillis = intent.getLongExtra(
                        "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns: a cancel that arrived during the load
                    // shows up in the flag or in the loader state, and turns even a loaded
                    // playlist into CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null) {
                        // Playlist was successfully loaded - broadcast notification
                        if(playlist != null) {
                            Intent bdcIntent = new Intent();
                            bdcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bdcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
                            bdcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bdcIntent);
                        }
                        return;
                    }
                    else {
                        // NOTE: *any* error loading the playlist counts as "not loaded"; the
                        // status code tells the reason.
                        Intent bdcIntent = new Intent();
                        bdcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries whatever loadPlaylist last set, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        bdcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
                        bdcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bdcIntent);
                        return;
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                /*
                 * Expands the current playlist from the string-array resources
                 * whose ids the incoming intent provides.
                 */
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if(current != null) {
                    String currentId = current.id;
                    // The resource ids default to 0 when absent, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, since "".equals(null) is false; with
                    // the flag set, savePlaylist then gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander copies the id, title, author, description and image URL
                            // from the current playlist; only the tracks come from the resources.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any playlist the expander
                    // produced.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the new playlist before currentPlaylist is swapped
                        // and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        // Playlist was successfully expanded - broadcast notification
                        if (playlist != null) {
                            Intent bdcIntent = new Intent();
                            bdcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bdcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bdcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bdcIntent);
                        }
                        // Saving runs after the broadcast, moving the status on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; if it holds nothing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The Action is ignored here - cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
            // still be busy on the worker thread, so the cancel reaches a load or expansion in
            // progress.
            if((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // Set the cancelled flag for the service.  This is checked after
                // the playlist is loaded and before it is expanded.
                cancelled = true;
                // Stop the loader
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Stop the expander
                if(expander != null)
                    expander.cancel();
                // stopSelf ends the service, and its onDestroy cancels again; the intent is still
                // passed to super.onStartCommand, and onHandleIntent ignores CANCEL if it gets
                // there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
