/*
 * Runs playlist loading, expansion and saving on a background worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts and a status
 * persisted in shared preferences. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND uses as its source and SAVE writes out, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread: it
 * sets the cancelled flag, marks the active loader and expander cancelled, and stops the service.
 * onHandleIntent checks those marks after each long step. Other components read progress through
 * getStatus and the is... helpers, which read the stored preference rather than the instance
 * field, so they work without a service instance.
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
 * As an IntentService, queued intents are handled one at a time in arrival order on a single
 * worker thread, so a LOAD queued before an EXPAND has finished before the EXPAND reads
 * currentPlaylist.
 */
public class Radio110964_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, which the framework destroys once its
     * queue is empty; other components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns this field and the expander below, while
     * onStartCommand and onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after their work and
     * report a cancelled status instead of a result.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Prefixes every action and broadcast action and is also the shared-preferences file name; the
     * extras below use a different prefix, so senders and receivers must use these constants
     * rather than building the strings.
     */
    private static final String BASE_NAME = "com.fenvanix.texasusa.Radio110964.PlaylistManager";
    private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

    public static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION = BASE_NAME + ".broadcast.ERROR";

    public static final String PREF_NAME = BASE_NAME;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast action begins with this string, so a receiver can recognise all
     * of this service's intents by prefix.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    public Radio110964_PlaylistManager() {
        super("Radio110964_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load succeeds and the saved copy is fresh enough, and
     * otherwise returns null. On a stale copy the status is STALE, on a missing file NOT_FOUND,
     * and on another IO error ERROR_LOADING. If the loader reports cancelled or failed, the status
     * is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
        // Stored in the field before loading so that a CANCEL or onDestroy arriving during load
        // can mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load so that the time taken to read the file does not count
                // toward the playlist's age.
                long timeAtStart = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }
                // A maxAgeMillis of zero or less accepts a saved playlist of any age
                long ageMillis = timeAtStart - playlistLoader.timestamp;
                // With a maxAgeMillis of 86,400,000 (one day) and a copy saved two days earlier,
                // ageMillis is 172,800,000, so the copy is STALE. A timestamp later than
                // timeAtStart gives a negative age, which is rejected unless maxAgeMillis is zero
                // or less.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached through one of the two catch blocks; the success, stale and cancelled
            // paths have already returned.
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * A max age of 0 accepts a saved playlist of any age and overrides the one-day default that
     * onHandleIntent applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110964_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving succeeds only with a non-null playlist and a non-empty filename. Every other case,
     * including an IOException from the loader, ends with ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING, which makes onDestroy leave this loader
            // running instead of cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus called from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some setStatus call has written the preference. After that it returns
     * whatever was written last, even after the service has stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            returnedStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnedStatus;
    }

    /**
     * Receivers learn which step failed from the status name; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers here, this reads only the persisted status, so it reflects the last
     * setStatus call and not whether a worker thread is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast in this class is sent through this manager, so it must be obtained here
        // before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A save in progress is allowed to finish; only a pending or running load is cancelled, by
        // setting the loader's state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which
                // is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L);
                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load because CANCEL arrives on the main thread
                // while the load runs. A playlist loaded in the meantime is discarded here and
                // currentPlaylist keeps its old value, although AudioService has already been
                // notified.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, and before the
                        // broadcast goes out, so receivers can read it at once.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String sourcePlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // A local snapshot, so a setCurrentPlaylist call made during expansion does not
                // change the source being expanded.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // The four string-array resource ids are read only when a source playlist
                    // exists and are passed to the expander in the order files, titles,
                    // descriptions, track types.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename that is not empty. A
                    // missing filename still passes this test and then fails inside savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it during expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand so that a cancel arriving during expansion discards the
                    // result instead of publishing it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs only after the expanded broadcast, so receivers see
                        // EXPANDED first and then either SAVED or an ERROR_SAVING error.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist overwrites this SAVING
                // status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so CANCEL takes effect
        // at once instead of waiting in the queue behind the running job. The intent is still
        // queued through super and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
