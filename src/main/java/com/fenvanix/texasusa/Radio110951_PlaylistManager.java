/*
 * An IntentService that handles load, expand, save and cancel requests for one playlist on its
 * worker thread. It reports each outcome as a local broadcast and also writes the status name to
 * shared preferences, so the static is/read helpers can check progress from other components. Load
 * reads a file through PlaylistLoader, may reject it by age, and stores the result in the static
 * currentPlaylist. Expand builds a new playlist from currentPlaylist and four string-array
 * resources, and can then save it; save writes currentPlaylist to a file. Cancel goes through
 * onStartCommand, which sets the volatile flags that the worker checks after each step.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves playlists.
 */
public class Radio110951_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.fenvanix.texasusa";
    /**
     * getActionPrefix exposes this value; each ACTION_* constant shares its
     * ".Radio110951.PlaylistManager." part.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".Radio110951.PlaylistManager.";
    private static final String RESULT_ACTION_PREFIX = PACKAGE + ".Radio110951.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = PACKAGE + ".Radio110951.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".Radio110951.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".Radio110951.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".Radio110951.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String RESULT_SAVED = RESULT_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String RESULT_LOADED = RESULT_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String RESULT_EXPANDED = RESULT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String RESULT_NOT_LOADED = RESULT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String RESULT_ERROR = RESULT_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String STATUS_PREFS_NAME = PACKAGE + ".Radio110951.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Static, so it outlives one service instance and is shared with the static getter and setter;
     * load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held so onStartCommand and onDestroy can cancel an expansion the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate; every broadcast in this class depends on it, so onCreate must run before
     * any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only holds the last status set by setStatus; broadcastError copies its name into
     * EXTRA_STATUS, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio110951_PlaylistManager () {
        super("Radio110951_PlaylistManager");
    }

    /**
     * Returns an explicit Intent with an ACTION_LOAD action, a FILENAME extra and no maximum age.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 makes loadPlaylist skip the age check, overriding the 24-hour default that
        // onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file and records the resulting status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started,
                // not when it ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader returns null without changing the status; the
                // caller then either reports cancellation or sends RESULT_NOT_LOADED with the
                // status still LOADING.
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long age = now - loader.timestamp;
                // A positive maxAge rejects files older than it.
                if (maxAge > 0) {
                    // With maxAge 86,400,000 (24 h) and a file stamped 30 hours ago, age is
                    // 108,000,000 and the file is rejected; a timestamp in the future (negative
                    // age) is rejected as well.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The playlist is built only after the age check passes, and AudioService is told
                // only after FRESH has been recorded.
                playlist = loader.getPlaylist(Radio110951_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND and a null result; any other IOException gives
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value that setStatus last committed, from any context. If the key is absent it
     * returns UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFS_KEY)) {
                storedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_KEY, storedStatus.name()));
            }
        }
        return storedStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and onStartCommand see this save's loader;
            // onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(Radio110951_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send RESULT_SAVED with the file name.
                Intent savedIntent = new Intent();
                savedIntent.setAction(RESULT_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // The return skips the ERROR_SAVING path below, which is reached only on rejected
                // input or an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError reports the new status even if no
        // preferences are available.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null; it is then left out of the intent, and receivers get only the
     * status.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Send RESULT_ERROR.
        Intent errorIntent = new Intent();
        errorIntent.setAction(RESULT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and isSavingOrExpanding counts it too, so an expansion
     * shows up in both checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED when the service is destroyed, unless a
        // save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on a single worker thread, so a load,
        // an expand and a save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours (86,400,000 ms); createLoadIntent passes
                // 0 to disable it.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * DateUtils.HOUR_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than RESULT_NOT_LOADED. Any of three signals
                    // counts: the service flag, the loader, or an expander left from an earlier
                    // expand.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // User canceled loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means the file was stale, missing, unreadable or
                        // failed; EXTRA_STATUS tells receivers which status was recorded.
                        if (playlist == null) {
                            // Send RESULT_NOT_LOADED.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(RESULT_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else if (playlist != null) {
                            // Send RESULT_LOADED.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(RESULT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    // A null or empty file name gives ERROR_LOADING without any attempt to read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist held in the static field, not from the
                // intent; if none is loaded, the result is ERROR_EXPANDING with no identifiers.
                Playlist original = currentPlaylist;
                if (original != null) {
                    Playlist expanded = null;
                    String playlistId = original.id;
                    // Expand playlist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name (null) passes the empty-string check; savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion has already
                    // succeeded.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, with
                    // CANCELLED_EXPANDING and the original id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        expanded = null;
                        return;
                    } else if (original == null) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander == null) expanded = null;
                            else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the metadata from the original onto the expander, so the
                                // built playlist keeps the same author, description, category and
                                // image, and the id and title passed in the constructor.
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.category = original.category;
                                expander.imageUrl = original.imageUrl;
                                expanded = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, so a cancelled expansion
                    // is never broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced only after that.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Send RESULT_EXPANDED.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(RESULT_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after RESULT_EXPANDED has been sent, so receivers see the
                        // expansion first, and the final status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expanded, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and gives ERROR_SAVING when currentPlaylist is
                // null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent is started, before queued intents
        // reach onHandleIntent, so a load or expand that is running sees the flags right away.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is not reset, so it stays in force for every later intent this instance
            // handles.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
