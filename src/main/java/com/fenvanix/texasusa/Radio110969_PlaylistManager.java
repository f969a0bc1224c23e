/*
 * Runs playlist load, expand, save and cancel requests as a queued background service and reports
 * each outcome to in-process listeners through local broadcasts. A load reads a named playlist
 * file, rejects it if older than a maximum age, and makes it the current playlist. An expand
 * builds a larger playlist from the current one and four string-array resources, then replaces the
 * current playlist and can save it. The last loaded or expanded playlist lives in a static field
 * shared with other classes. Each status change is also persisted to shared preferences, so the
 * static status queries can answer from outside the service.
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
 * Requests queue onto one worker thread in arrival order, except cancel, which onStartCommand acts
 * on at once on the main thread.
 */
public class Radio110969_PlaylistManager extends IntentService {

    // actions this service handles
    public static final String ACTION_LOAD = "com.fenvanix.texasusa.Radio110969.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenvanix.texasusa.Radio110969.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvanix.texasusa.Radio110969.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvanix.texasusa.Radio110969.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.ERROR";

    /**
     * Every broadcast carries a subset of these extras: STATUS holds a PlaylistStatus name, and
     * the RES_ID extras hold resource ids of string arrays used by expand.
     */
    public static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the shared-preferences file holding the persisted status; getPackagePrefix also
     * builds on it.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.fenvanix.texasusa.Radio110969.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is read and replaced by other classes
     * through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate, which runs before any request is handled, and used by every broadcast sent
     * here.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio110969_PlaylistManager() {
        super("Radio110969_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * intent is never rejected as too old.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Radio110969_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // playlist does not become stale
        return playlistLoadIntent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled or failed loader also yields null but leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist( String playlistFileName, long maxAgeMillis ) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if ( playlistLoader != null ) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // when the load started.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this,playlistFileName);
                if ( playlistLoader.isCancelled() || playlistLoader.isFailed() ) {
                    return playlist;
                }

                // Example: timestamp 1000, start 5000 and max age 3000 give age 4000, which
                // exceeds 3000, so the playlist is STALE; a negative age, meaning a timestamp in
                // the future, is stale as well.
                long ageMillis = nowMillis - playlistLoader.timestamp;
                if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )  {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus( PlaylistStatus.FRESH);

                // AudioService gets the playlist before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component can check progress without a service instance;
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if ( sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS) ) {
            String statusName = sharedPreferences.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PREFS_PLAYLIST_MANAGER + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty name, a null name or a null playlist yields ERROR_SAVING plus an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a saved broadcast or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ( playlist == null || playlistFileName == null || "".equals(playlistFileName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if ( playlistLoader == null ) {
            return;
        }

        try {
            playlistLoader.save(this,playlistFileName);
            setStatus(PlaylistStatus.SAVED);

            // notify listeners that the playlist was saved successfully
            Intent playlistSavedBroadcastIntent = new Intent();
            playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);

        } catch ( IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so the
     * static readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER,MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError( String playlistFileName, String playlistId ) {
        Intent playlistNotLoadedBroadcastIntent = new Intent();
        playlistNotLoadedBroadcastIntent.setAction(BROADCAST_ERROR);
        playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( playlistFileName != null ) {
            playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if ( playlistId != null ) {
            playlistNotLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the instance field, so they work from any
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is running or pending is
        // cancelled here.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null ) {
            if ( playlistLoader.isRunning() || playlistLoader.isPending() ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( playlistExpander != null ) {
            if ( playlistExpander.isRunning() || playlistExpander.isPending() ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is possible when the system redelivers or restarts the service, so it is
        // ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisting LOADING first lets isLoadingOrExpanding report true while the load runs.
            setStatus( PlaylistStatus.LOADING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than 86400000 ms, which is 24 hours, is rejected as
            // stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ( playlistFileName == null || "".equals(playlistFileName) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFileName,maxAgeMillis);
            // Cancellation takes precedence over the result: even a successfully loaded playlist
            // is dropped and a CANCELLED_LOADING error is broadcast instead.
            if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if ( playlist != null ) {
                // notify listeners that the playlist was loaded
                if ( playlist != null ) {
                    Intent playlistLoadedBroadcastIntent = new Intent();
                    playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success, just before listeners are
                    // told.
                    currentPlaylist = playlist;
                    playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                }
            } else {
                // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader reported cancel or failure
                // itself.
                Intent playlistNotLoadedBroadcastIntent = new Intent();
                playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
            }
        } else if ( ACTION_EXPAND.equals(action) ) {
            setStatus( PlaylistStatus.EXPANDING);

            // work on a snapshot of the current playlist
            final Playlist sourcePlaylist = currentPlaylist;
            if ( sourcePlaylist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The source id is captured up front so cancel and error broadcasts can name the
            // playlist even when expansion yields nothing.
            final String playlistId = sourcePlaylist.id;

            // Each id defaults to 0, which is not a valid resource id, so getStringArray throws
            // Resources.NotFoundException unless the caller supplies all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving; a missing filename gives null here, which passes
            // this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources rsrc;

            Playlist playlist = null;

            // The cancel flag is checked before the resources are read, so a cancel that arrives
            // first skips the expansion entirely.
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                rsrc = sourcePlaylist != null ? this.getResources() : null;

                if ( rsrc != null ) {
                    // The expander is built from the source playlist's id and title and stored in
                    // the field, so onStartCommand and onDestroy can cancel it.
                    playlistExpander = new Playlist.PlaylistExpander(playlistId,sourcePlaylist.title);
                    if ( playlistExpander != null ) {
                        String[] fileNames = rsrc.getStringArray(filesResId);
                        String[] playlistItemTitles = rsrc.getStringArray(titlesResId);
                        String[] playlistItemDescriptions = rsrc.getStringArray(descriptionsResId);
                        String[] playlistItemTrackTypes = rsrc.getStringArray(trackTypesResId);

                        // Copies the source's metadata; the asset folder comes with the playlist
                        // id, so the expanded entries resolve the same way as the source's.
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;

                        // The four arrays are passed in the order files, titles, descriptions,
                        // track types, and build produces the new playlist.
                        playlist = playlistExpander.expand(fileNames,playlistItemTitles,playlistItemDescriptions,playlistItemTrackTypes).build();
                    }
                }
            }

            // Checked after building, so a cancel during expansion discards the result and leaves
            // currentPlaylist unchanged.
            if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if ( playlist != null ) {
                // Order on success: status EXPANDED, AudioService notified, current playlist
                // replaced, expanded broadcast sent, then the optional save, which moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus( PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                // notify listeners that the playlist was expanded
                if ( playlist != null ) {
                    Intent playlistExpandedBroadcastIntent = new Intent();
                    playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                }

                if ( saveAfterExpanding ) {
                    savePlaylist(playlist, playlistFileName);
                }
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if ( ACTION_SAVE.equals(action) ) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // no filename.
            setStatus(PlaylistStatus.SAVING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist,playlistFileName);
        } else if ( ACTION_CANCEL.equals(action) ) {
            //nothing to do, already set cancelled in onStartCommand
        }
   }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can stop work already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            // This flag is only consulted by the load and expand paths.
            cancelled = true;
            if ( playlistLoader != null ) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null ) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any running loader, unless a save
            // is in progress, and any running expander.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
     }
}
