/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each chosen
 * by the action of a started Intent, and reports the outcome through local broadcasts. The last
 * loaded or expanded playlist lives in a static field shared by every instance, so an expand or
 * save works on whatever an earlier load or expand left there. Each step's status is kept in a
 * field and also written to private preferences, which lets the static query methods read it from
 * any context. Cancel requests are caught in onStartCommand on the calling thread and flag the
 * loader and expander the worker is using, which is why those fields are volatile.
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
import java.util.concurrent.TimeUnit;

public class Radio110953_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share the Radio110953 prefix, but extras use a shorter one, so
     * receivers must match these exact strings.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110953.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PREFS_NAME = "com.fenvanix.texasusa.Radio110953.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Preference key whose value is a PlaylistStatus constant name, read back with valueOf.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with other code through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand on a cancel request; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;

    public Radio110953_PlaylistManager() {
        super("Radio110953_PlaylistManager");
        // Only the in-memory status starts at UNKNOWN; the stored preference keeps whatever an
        // earlier instance last wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent to load the Playlist from local storage.
     * @param context - the context in which to create the Intent.
     * @param filename - the name of the file under which the Playlist is stored.
     * @return an Intent with which to load the current playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so an intent built here loads the file
        // however old it is; an intent without this extra gets one day (86,400,000 ms) instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reads the file through a new loader kept in the field so a cancel can reach it, and returns
     * null when the load is cancelled or failed, the file is missing or unreadable, or the
     * playlist is too old. Only the missing, error, stale and fresh cases set a status here; a
     * cancelled or failed load leaves the status the caller set.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // read the playlist from file
            long now = System.currentTimeMillis();
            loader.load(this, path);
            if (loader.isCancelled() || loader.isFailed()) return playlist;
            // Age runs from the loader's stored timestamp to the moment before the read began.
            // Example: max age 86,400,000 and a timestamp two days back give 172,800,000, which is
            // STALE; a timestamp in the future gives a negative age, also STALE.
            long age = now - loader.timestamp;
            // a playlist older than the allowed age is not used
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance; with
     * nothing stored it is UNKNOWN, and a stored string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty path with ERROR_SAVING and an error broadcast; otherwise
     * writes through a fresh loader, which onDestroy will not flag cancelled while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, path);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Commits synchronously, so a static getStatus call made right after already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so each caller sets its failure status before
     * calling this.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the next two helpers, this reads the persisted status rather than the field, so it
     * works without a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a save in progress can finish;
        // loads and other states are flagged cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent == null) return;
        Intent notLoadedIntent;
        final String action = intent.getAction();
        String path;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            path = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1L));
            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }
            Playlist playlist = loadPlaylist(path, maxAge);
            // A cancel can arrive while the load runs; any of the three flags turns the outcome
            // into CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, path);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The playlist is null here when the file is missing, stale, unreadable or the
                // loader failed, and the status extra tells receivers which; after a failed load
                // the status is still LOADING.
                notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // These literal keys equal EXTRA_STATUS and EXTRA_FILENAME, so receivers read them
                // the same way.
                notLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", path);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static playlist left by an earlier load or expand; without
            // one it fails straight away.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0 and is passed to getStringArray, so the intent must
            // supply all four as string-array ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the flag set savePlaylist is
            // still called and then records ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result;
            // Checked once before expansion; a cancel after this point is seen through the
            // expander instead.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                result = null;
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    result = null;
                } else {
                    // Stored in the field before expand runs, so onStartCommand or onDestroy can
                    // cancel it part way.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descs = resources.getStringArray(descriptionsResId),
                                types = resources.getStringArray(typesResId);
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.category = sourcePlaylist.category;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        // The built result keeps the source id, title, description, author,
                        // category and image URL, while its tracks come from the four arrays.
                        result = expander.expand(files, titles, descs, types).build();
                    } else {
                        result = null;
                    }
                }
            } else
                result = null;
            // A cancelled expander overrides any result; when no expander was made, a null result
            // ends as ERROR_EXPANDING.
            if (expander == null || !expander.isCancelled()) {
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            path = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, path);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker's
        // current loader and expander at once instead of waiting behind the running job; the
        // cancel intent itself is still queued and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
