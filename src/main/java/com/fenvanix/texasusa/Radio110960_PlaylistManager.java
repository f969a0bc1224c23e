/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with PREFIX. Each
 * request moves a PlaylistStatus that is kept in the status field and also written to private
 * shared preferences, so static helpers such as isExpanding can read progress from any context. A
 * successful load stores its result in the static currentPlaylist; an expand reads that playlist,
 * replaces it with the expanded one and can chain into saving it. A cancel request is handled in
 * onStartCommand, before queueing: it flags the current loader and expander and stops the service.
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
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio110960_PlaylistManager extends IntentService {
	/**
	 * Prefix of every request action and broadcast action below, also returned by getPrefix.
	 */
	private static final String	 PREFIX				= "com.fenvanix.texasusa.Radio110960.PlaylistManager.";

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is acted on in
     * onStartCommand so that it can reach a request already running on the worker thread.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The request extras use their own prefix rather than PREFIX; the four resource id extras read
     * as 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions (to clients, signalling statuses)
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * PLAYLIST_NOT_LOADED is sent when a load finished without a playlist, carrying the resulting
     * status, for example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * BROADCAST_ERROR always carries EXTRA_STATUS, plus the filename or playlist id when the
     * caller knows them.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";


    /**
     * Extras on outgoing broadcasts: EXTRA_STATUS holds a PlaylistStatus name and
     * EXTRA_PLAYLIST_ID holds a playlist id.
     */
    public static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.fenvanix.texasusa.Radio110960.PlaylistManager";

    static final String STATUS_KEY = "STATUS";

    /**
     * the object that loads or saves the playlist
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Latest status of this instance; it is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager		 broadcastManager;

    /**
     * the playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance: set after a successful load or expand, read by
     * expand, save and getCurrentPlaylist, and never cleared by a failure.
     */
    private static Playlist currentPlaylist;

    /**
     * Once a CANCEL request sets this, it is not cleared, so later load and expand requests on the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio110960_PlaylistManager( ) {
        // The name is passed to IntentService for its worker thread.
        super("Radio110960_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio110960_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
        // extra falls back to one day instead.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the loaded playlist, or null, using a new PlaylistLoader kept in loader so that a
     * cancel can reach it. A missing file sets NOT_FOUND and other IO errors set ERROR_LOADING; a
     * cancelled or failed load returns null and leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result						= null;
        long currentTimeMillis;
        boolean proceed						= true;
        PlaylistStatus error;
        Playlist.PlaylistLoader newLoader = loader = new Playlist.PlaylistLoader();

        if (newLoader != null) {
            try {
                currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                    return result;

                // The current time is taken before load, so time spent loading does not count
                // toward the age.
                long age = currentTimeMillis - loader.timestamp;
                // A positive limit rejects a timestamp in the future or one too old: with
                // maxAgeMillis 86400000 and a timestamp 90000000 ms before the start, age is
                // 90000000 and the result is STALE and null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    proceed = false;
                }
                if (proceed) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh playlist, and before the caller
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;

            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
            return result;
        }
        return result;
    }

    /**
     * Reads the status from the storage.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // Returns UNKNOWN until setStatus has written a value; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus result				= PlaylistStatus.UNKNOWN;
        SharedPreferences settings			= activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name( )));
        return result;
    }

    public static String getPrefix() { return PREFIX; }

    /**
     * Replaces the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Saves playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or an IOException instead ends in ERROR_SAVING and an error
     * broadcast, which carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            ; // Go directly to error handling just below the try...catch
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see this save; while the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent( );
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio110960_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit( );
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name( ));
                editor.commit( );
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename
     *            If not null, will be added as an EXTRA_FILENAME
     * @param playlistId
     *            If not null, will be added as an EXTRA_PLAYLIST_ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent( );
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so each caller sets the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name( ));
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist in memory.
     */
    static Playlist getCurrentPlaylist( ) {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is currently being expanded.
     */
    static boolean isExpanding( ContextWrapper activity) { return readStatus(activity) == PlaylistStatus.EXPANDING; }

    /**
     * Returns true if the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being expanded or saved.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate( ) {
        super.onCreate( );
        // Every broadcast path uses this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


	/*
     * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
    @Override
    public void onDestroy( ) {
        // If the playlist isn't being saved and the loader is still busy...
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning( ) || loader.isPending( ))) {
            // Cancel the operation
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning( ) || expander.isPending( ))) {
            expander.cancel( );
        }
        super.onDestroy( );
    }

    /**
     * IntentService ensures that each invocation of this method has a separate thread and that the worker thread stops itself when it runs out of work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction( );
            // LOAD: status goes to LOADING, then loadPlaylist moves it to FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, and a null result is broadcast as PLAYLIST_NOT_LOADED with that
            // status.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (86400000 ms).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation flag, including one on an expander left from an earlier
                    // request, turns the outcome into CANCELLED_LOADING even when a playlist was
                    // loaded.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        // Loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (localPlaylist != null) {
                            if (localPlaylist != null) {
                                Intent broadcast = new Intent( );
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so a failed or stale
                                // load keeps the previous playlist in memory.
                                currentPlaylist = localPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent( );
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name( ));
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND: builds a new playlist from currentPlaylist and four string arrays named
                // by resource id extras, passing the source's id, title, description, category and
                // author to the expander.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    Playlist localPlaylist;
                    // A missing id extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a true flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If loading has been cancelled, then broadcast an error right away
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        localPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the attributes that aren't passed to the expander's constructor
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;

                                localPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                                localPlaylist = null;
                        } else
                            localPlaylist = null;
                    } else
                        localPlaylist = null;
                    // A cancel that reached the expander while it ran wins over any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        // If expanding has been cancelled while it was running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (localPlaylist != null) {
                        // Steps run in this order: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced and EXPANDED broadcast, then the optional save,
                        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist);
                        if (localPlaylist != null) {
                            Intent broadcast = new Intent( );
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = localPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(localPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist in memory there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, the result
                // is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction( );
            // This runs on the main thread as each intent arrives, so a cancel reaches a load or
            // expand already running on the worker; stopSelf then ends the service.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Unlike in onDestroy, the status is not checked here, so a loader that is saving
                // is flagged too.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel( );

                stopSelf( );
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent, which does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
