/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through app-local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can query progress without a service instance. A static currentPlaylist links the three
 * jobs: a load replaces it, an expand reads it and then replaces it, and a save writes it out.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, which can stop a loader or
 * expander while the worker thread is still using it.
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

public class Radio110972_PlaylistManager extends IntentService {

    /**
     * Holds the loader for both loading and saving. It is volatile because the worker thread
     * assigns it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Set on the worker thread during an expand and cancelled from the main thread, so it is
     * volatile like fileLoader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset by this class, so one cancel
     * affects every later job handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the latest status given to setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, before any intent is handled, so all result broadcasts stay inside the
     * app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and can be read through getCurrentPlaylist by
     * code that has no reference to the service.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file whose "STATUS" key mirrors the status field.
     */
    private static final String PREFS_FILE =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager";
    private static final String PREFIX = "com.fenvanix.texasusa.Radio110972.PlaylistManager.";

    public static final String ACTION_CANCEL =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME =
        "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";

    public static final String ACTION_EXPAND =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILES_RESOURCE_ID =
        "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RESOURCE_ID =
        "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
        "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
        "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
        "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
        "com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID =
        "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Equals 86,400,000 ms and fits in an int before widening. It is the maximum age used when a
     * load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public Radio110972_PlaylistManager() {
        super("Radio110972_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist treats as no age limit, so a playlist from
     * this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Radio110972_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus =
                PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Outside SAVING, a running or pending loader is marked CANCELLED. During a save the loader is
     * left alone so the save is not cut short. A live expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel can reach a job that is
     * already running on the worker thread. The cancel intent is still queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day, while createLoadIntent passes 0 for no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                // A null or empty name is rejected before any loader is created, and the error
                // broadcast then carries a filename only if it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist came back. An expander left over from
                    // an earlier expand on this instance also counts if it was cancelled.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader only reported a failure.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each array comes from a resource id passed in the intent. A missing extra
                    // gives id 0, which names no resource, so getStringArray below would throw.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only "" is excluded here. A null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING. For example, filename ""
                    // gives false even when the flag is true.
                    boolean saveAfterExpanding =
                        !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before the expander is built ends the job here and
                    // reports the source playlist's id.
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id,
                                        sourcePlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the category, image, description
                                    // and author of the one it was built from.
                                    expander.category = sourcePlaylist.category;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    // The four arrays are passed in matching order, with files,
                                    // titles, descriptions and track types taken from the
                                    // resources.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    // Catches a cancel from onStartCommand or onDestroy that happened while expand
                    // was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is recorded before any save, and savePlaylist later moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist object, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // Reached only when there is no current playlist to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load or expand left. savePlaylist reports
                // ERROR_SAVING if that playlist is null.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;

            }

            // The cancel work was already done in onStartCommand, so the queued copy has nothing
            // left to do.
            if (ACTION_CANCEL.equals(action)) {

                return;
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load succeeded and is young enough. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // Returns without changing status, so the caller still sees LOADING, or checks for
                // cancellation itself.
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    return null;
                }
                long playlistAgeMillis = now - fileLoader.timestamp;
                // For example, with a max age of 86,400,000 and a file stamped 90,000,000 ms
                // earlier, the age is too large and the playlist is STALE. A timestamp in the
                // future gives a negative age, which is also stale unless maxAge is 0 or less,
                // since that accepts any age.
                if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 &&
                    playlistAgeMillis <= maxAgeMillis)) {

                    playlist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing fileLoader makes cancel and onDestroy act on this saver. onDestroy skips it
        // while the status is SAVING.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, saveFilename);
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * The field is updated first. commit() writes synchronously, so readStatus calls that follow
     * see the new value once this method returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences =
            getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the status before calling this
     * method. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
