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
 * <p>An {@link android.app.IntentService} subclass for handling "actions" that
 * deal with loading, expanding and saving playlists in a background thread.
 * The {@link Radio110933_PlaylistManager#getStatus(ContextWrapper)},
 * {@link Radio110933_PlaylistManager#isLoadingOrExpanding(ContextWrapper)},
 * {@link Radio110933_PlaylistManager#isExpanding(ContextWrapper)}, and
 * {@link Radio110933_PlaylistManager#isSavingOrExpanding(ContextWrapper)}
 * methods can be used to get the current status of the PlaylistManager.
 * Load, expand and save requests result in a corresponding local broadcast
 * being sent (as a result of the action succeeding or failing) that can be
 * listened for using a {@link android.content.BroadcastReceiver}; the actions,
 * names of the broadcasts, and extras to use in Intents are defined below.
 * </p>
 */
public class Radio110933_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
     * worker thread, and both read and write these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist() after the service stops.
     */
    private static Playlist currentPlaylist;

    public Radio110933_PlaylistManager() {
        super("Radio110933_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        return new Intent(
            ACTION_LOAD,
            null,  // we're not using a URI
            context,
            Radio110933_PlaylistManager.class
        ).putExtra(
            EXTRA_FILENAME,
            playlistFilename
        ).putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            0L
        );
    }

    /**
     * Action that loads the playlist file named by {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * <p>Action that expands the current playlist using the string-array
     * resources given in the {@code *_RES_ID} extras. If the service is
     * already performing a task this action will be queued.</p>
     *
     * <p>Successful completion of the action will result in the broadcast
     * {@link #BCAST_PLAYLIST_EXPANDED}; otherwise {@link #BCAST_ERROR} is sent.
     * The caller should register a {@link android.content.BroadcastReceiver}
     * to listen for these broadcasts.
     *</p>
     *
     * @see IntentService
     * @see Context#startService(android.content.Intent)
     * @see android.content.BroadcastReceiver
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * ACTION_SAVE writes currentPlaylist to EXTRA_FILENAME. It ends with BCAST_PLAYLIST_SAVED, or
     * with BCAST_ERROR and status ERROR_SAVING.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * ACTION_CANCEL is acted on in onStartCommand(). The worker thread only handles it after the
     * running task, which would be too late.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * <p>
     * The name of the broadcast sent when a requested action could not be completed
     * successfully.  {@link #EXTRA_STATUS} is supplied with the
     * {@link PlaylistStatus} name as a value to indicate the reason of the error.
     * </p>
     * <p>
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} are supplied
     * when the filename or the playlist ID of the failed request is known.
     * </p>
     */
    private static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Name of {@link Intent} extra key for the filename of a file containing a playlist.
     *
     * <p>
     * If the value of this extra is missing or the empty string when loading then
     * the error status {@code ERROR_LOADING} is set.
     * </p>
     *
     * @see Radio110933_PlaylistManager#createLoadIntent(Context, String)
     * @see Radio110933_PlaylistManager#ACTION_LOAD
     */
    public static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

    /**
     * Name of {@link Intent} extra key for the {@link Playlist#id}
     * of a {@link Playlist} object.
     *
     * @see Radio110933_PlaylistManager#ACTION_EXPAND
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of {@link Intent} extra key for the maximum age in milli seconds a
     * {@link Playlist} can be when its file is requested to
     * be loaded.
     * If the file is successfully loaded and the current system's clock time as
     * returned by {@link System#currentTimeMillis()} minus the playlist's time stamp
     * is negative or greater than this value, then the status is set to
     * {@code STALE} and no playlist is returned.
     *
     * <p>
     * If the value of this extra is less than or equal to zero
     * then no such age checking is performed and the playlist file is loaded.
     * </p>
     *
     * <p>
     * This extra has a default value of one day in milliseconds
     * if it is not supplied in the {@code Intent}.
     * </p>
     *
     * @see Radio110933_PlaylistManager#createLoadIntent(Context, String)
     * @see Radio110933_PlaylistManager#ACTION_LOAD
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in these preferences so other components can read it through getStatus()
     * without binding to the service.
     */
    private static final String PREFERENCES_NAME = "com.fenvanix.texasusa.Radio110933.PlaylistManager";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Check to see if the stored status is {@code EXPANDING}.
     *
     * @param context a ContextWrapper object from which to read the stored status.
     *
     * @return {@code true} when the status is {@code PlaylistStatus.EXPANDING},
     *         {@code false} otherwise.
     *
     * @see Radio110933_PlaylistManager#getStatus(ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if the stored status is {@code LOADING} or {@code EXPANDING}.
     *
     * @param context a ContextWrapper object from which to read the stored status.
     *
     * @return {@code true} when the status is either {@code PlaylistStatus.LOADING}
     *         or {@code PlaylistStatus.EXPANDING}.
     *
     * @see Radio110933_PlaylistManager#getStatus(ContextWrapper)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus thisStatus = getStatus(context);
        return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if the stored status is {@code SAVING} or {@code EXPANDING}.
     *
     * @param context a ContextWrapper object from which to read the stored status.
     *
     * @return {@code true} when the status is either {@code PlaylistStatus.SAVING}
     *         or {@code PlaylistStatus.EXPANDING}.
     *
     * @see Radio110933_PlaylistManager#getStatus(ContextWrapper)
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus thisStatus = getStatus(context);
        return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the prefix string used for the action and broadcast names of this service.
     *
     * @see Radio110933_PlaylistManager#createLoadIntent(Context, String)
     */
    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110933.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that names no
     * PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return currentStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
            .getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This sets the cancel flags the worker thread polls. The intent still goes to super, so
        // it is queued and later reaches the empty branch in onHandleIntent().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is skipped while saving because savePlaylist() reuses playlistLoader, and
        // cancelling it here would interrupt a save in progress.
        if (
            status!=PlaylistStatus.SAVING
            &&
            playlistLoader!=null
            &&
            (playlistLoader.isLoading()||playlistLoader.isSaving())
        ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day (24 * 60 * 60 * 1000). It applies only
                // when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading and wins over any result, so a load
                    // cancelled partway reports CANCELLED_LOADING even if a playlist came back.
                    if (
                        cancelled
                        ||
                        (playlistLoader != null && playlistLoader.isCancelled())
                        ||
                        (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist here carries the status loadPlaylist() left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or an empty filename makes savePlaylist() report
                // ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // A missing resource extra defaults to 0. That is not a valid resource ID, so
                    // getStringArray() in expand() throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist() then rejects the null name and broadcasts ERROR_SAVING.
                    boolean wantToSaveExpandedPlaylist = !"".equals(savePlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // If cancel came before expansion started, expansion is skipped. The helper
                    // sets CANCELLED_EXPANDING, broadcasts the error and yields null.
                    final Playlist expandedPlaylist =
                        cancelled
                            ?
                            setStatusAsCancelledExpanding(playlist.id)
                            :
                            expand(
                                playlist,
                                filesResId,
                                titlesResId,
                                descriptionsResId,
                                trackTypesResId
                            )
                    ;
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        return;
                    }

                    // The expander's own cancel flag is checked before the null result, so a
                    // cancelled expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // broadcastPlaylistExpanded() then makes the expanded one current before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (wantToSaveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand().
            }
        }
    }

    /**
     * Each array is read by resource ID. Metadata (time stamp, url, type, name) is copied from the
     * source so the expanded playlist keeps it.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        final Resources resources = getResources();
        Playlist ret = null;

        if (resources != null) {
            // Stored in the field before any work so onStartCommand() and onDestroy() can cancel
            // it while expand() runs.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The local copy keeps the whole expansion on one expander even if the volatile
                // field is replaced meanwhile.
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.category = playlist.category;
                expander.description = playlist.description;
                ret = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }

        return ret;
    }

    private Playlist loadPlaylist(String playlistFilename, long maxageMilliSecs) {
        Playlist playlist = null;
        // Assigned before loading so a cancel from the main thread can reach this loader.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so a slow load doesn't add its own duration to
                // the file's age.
                final long timeNow = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: lastModified 90000000 ms ago with the one-day default 86400000
                    // gives STALE. A negative age, meaning a modification time in the future, is
                    // stale too.
                    long lastUpdatedTime = timeNow-playlistLoader.timestamp;

                    if (
                        maxageMilliSecs > 0 &&
                        (lastUpdatedTime<0 || lastUpdatedTime>maxageMilliSecs)
                    ) {
                        // A stale file yields no playlist. The caller then broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, which is why onDestroy() checks for SAVING before
            // cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Success returns here. Any rejected argument or IOException falls through to the
                // ERROR_SAVING broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set as well because the broadcast helpers read status.name() from it.
        // setStatus() must therefore run before each broadcast.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a receiver calling getStatus() on a broadcast
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Always returns null so it can stand in for expand() in the conditional expression.
     */
    private Playlist setStatusAsCancelledExpanding(String playlistId) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return null;
    }

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when non-null. Receivers must allow for
     * either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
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

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so receivers can fetch it with
            // getCurrentPlaylist(). No EXTRA_STATUS is sent on success.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces currentPlaylist before receivers are told, so they
            // see the expanded version.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
