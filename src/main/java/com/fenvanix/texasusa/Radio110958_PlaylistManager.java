/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static helpers such as isLoading can
 * query progress from any component that has a ContextWrapper, without a reference to the service.
 * A load reads a file through Playlist.PlaylistLoader and checks its age. An expand builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and may then save
 * it. Expand and save both act on the static currentPlaylist, so they depend on an earlier load or
 * setCurrentPlaylist call having filled it. Cancel intents are handled in onStartCommand on the
 * main thread, and they set flags and loader states that the worker checks after its long steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110958_PlaylistManager extends IntentService {

    /**
     * All actions share the getActionPrefix string: the ACTION_ values choose a branch in
     * onHandleIntent, and the BROADCAST_ values are what receivers filter on.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * broadcastError sends this action for failures and cancellations of all three request kinds,
     * not only loads.
     */
    private static final String BROADCAST_LOAD_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is stored here under PLAYLIST_MANAGER_PREFS_STATUS_KEY as the enum name, and
     * getStoredStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILE = "com.fenvanix.texasusa.Radio110958.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
    /**
     * onStartCommand sets this on the main thread and the worker thread reads it, which is why it
     * is volatile. Shown code only ever sets it to true, so it stays set for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * expander and playlistFile hold the worker's current objects so that onStartCommand and
     * onDestroy can cancel them from another thread. Both fields keep their last value after the
     * request finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus, and the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Shared by all instances and by the static accessors below: a load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio110958_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Radio110958_PlaylistManager");
    }

    /**
     * The static field initializers above call this, so it must stay static and must not depend on
     * instance state.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110958.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so it returns true for LOADING or
     * EXPANDING even when called from another component.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code set the playlist that a later ACTION_EXPAND or ACTION_SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is missing. Otherwise it maps the stored name back to the enum,
     * so a stored "FRESH" returns PlaylistStatus.FRESH.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Builds a load request with a max age of 0. Because loadPlaylist checks age only when maxage
     * > 0, a file loaded this way is accepted whatever its timestamp, unlike a request with no
     * extra, which falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio110958_PlaylistManager.class);

        result.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is needed by every broadcast in onHandleIntent, and the IntentService
        // lifecycle runs onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the last status is not SAVING, so a save in
        // progress is not flagged. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    // The loader is cancelled by assigning its state directly, and the worker sees
                    // this through isCancelled after load returns.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as the intent arrives. Handling cancel here lets it
     * reach a request that is already running instead of waiting behind it in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() requests that the whole service stop rather than continue with the
                // queued intents.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, which also receives ACTION_CANCEL but does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING. A null name is
                // left out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // The expander is checked here because the field still holds the expander from the
                // last expand request.
                boolean loadCancelled = cancelled;
                if (!loadCancelled) {
                    if ((playlistFile != null) && playlistFile.isCancelled()) {
                        loadCancelled = true;
                    } else if ((expander != null) && expander.isCancelled()) {
                        loadCancelled = true;
                    }
                }
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist that was not cancelled means the stored status is STALE,
                // NOT_FOUND or ERROR_LOADING, or it is still LOADING when the loader failed.
                // Sending its name lets receivers tell these cases apart.
                if (playlist == null) {
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                } else {
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // The static field is read once here, so a concurrent setCurrentPlaylist does not
                // change which playlist this expansion uses.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlist.id;
                    // The four array ids default to 0, which Resources.getStringArray rejects with
                    // NotFoundException, so callers must supply all four.
                    final int namesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    boolean save = false;
                    // A null filename passes this test. If EXTRA_SAVE_AFTER_EXPANDING is true,
                    // savePlaylist then rejects the null name and stores ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Get lists of track names, titles and types
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are passed in the same order to expand. The
                                // expander copies the source playlist's id, title and metadata, so
                                // the result keeps playlist.id.
                                String[] trackNames = resources.getStringArray(namesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(trackNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // After expand, only the expander's own state is checked, which is set when
                    // onStartCommand or onDestroy cancels it during the expansion.
                    boolean loadCancelled = false;
                    if ((expander != null) && expander.isCancelled()) {
                        loadCancelled = true;
                    }
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // savePlaylist overwrites the stored status with SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the status is no longer EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when the input turns out to be invalid, and savePlaylist
                // then replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current. If no playlist was loaded or set, it is null and the
                // request ends with ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field as it is now, so each caller first calls setStatus
     * with the failure status, as every call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadError = new Intent();
        loadError.setAction(BROADCAST_LOAD_ERROR);
        loadError.addCategory(Intent.CATEGORY_DEFAULT);
        loadError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadError.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            loadError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadError);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces any loader held in playlistFile, so a later cancel or onDestroy
            // acts on this saver.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);

                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. The local status hides the field
     * until setStatus stores it. Example: maxage 86400000 with a timestamp two days old gives a
     * fileage of 172800000, which is above maxage, so the status is STALE and null is returned. A
     * future timestamp gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist result = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                boolean error = playlistFile.isCancelled() || playlistFile.isFailed();
                if (!error) {
                    long fileage = now - playlistFile.timestamp;
                    boolean valid = true;
                    // A maxage of 0 or less turns off the freshness check.
                    if (maxage > 0) {
                        valid = ((fileage >= 0) && (fileage <= maxage));
                    }
                    if (!valid) {
                        status = PlaylistStatus.STALE;
                    } else {
                        result = playlistFile.getPlaylist(this);
                        // FRESH is stored and AudioService is notified before the caller sends the
                        // loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                } else {
                    // Cancelled or failed: the stored status is left unchanged
                    return result;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                result = null;
            }

            // This line is reached only on the STALE, NOT_FOUND and ERROR_LOADING paths, because
            // the fresh and cancelled-or-failed paths return early.
            setStatus(status);
        }

        return result;
    }

    /**
     * commit() writes synchronously on the calling thread, so a getStoredStatus call made right
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
}
