/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * from a file, expanding the loaded one from string-array resources, and saving it. The playlist
 * currently in use lives in a static field, so it outlives each service instance and is shared
 * with getLoadedPlaylist and setLoadedPlaylist. Every step writes a PlaylistStatus both to a
 * volatile field and to shared preferences, which other components read through the static is...
 * helpers. Results go out as local broadcasts. Expand and save act on the static playlist, so a
 * load, or a call to setLoadedPlaylist, must come first. Cancel requests are caught on the main
 * thread in onStartCommand and only set flags that the worker checks.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvanix.texasusa.Playlist.PlaylistExpander;
import com.fenvanix.texasusa.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio110946_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from getActionPrefix, so the intents and the receivers'
     * filters match only while that prefix stays the same.
     */
    private static final String ACTION_LOAD
            = Radio110946_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND
            = Radio110946_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE
            = Radio110946_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL
            = Radio110946_PlaylistManager.getActionPrefix() + "action.CANCEL";
    /**
     * Public so that broadcast receivers can read the file name carried by loaded, not-loaded,
     * saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME
            = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID
            = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED
            = Radio110946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = Radio110946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = Radio110946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = Radio110946_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = Radio110946_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the preferences file holding the persisted status; KEY_STATUS stores the enum
     * constant's name, which readStatus turns back with valueOf.
     */
    private static final String SHARED_PREFERENCES_KEY
            = "com.fenvanix.texasusa.Radio110946.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Default staleness limit for a load intent that has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it keeps the last loaded or expanded playlist after the IntentService stops
     * itself once its queue is empty.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread and polls them.
     */
    private volatile PlaylistStatus status        = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader       = null;
    private volatile PlaylistExpander expander   = null;
    private volatile boolean cancelled           = false;
    private LocalBroadcastManager mBroadcastManager = null;

    public Radio110946_PlaylistManager() {
        super("Radio110946_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110946.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they can be called
     * without a running service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests the age only when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the instance field first, because broadcastError reads it; commit writes
     * synchronously, so the stored status has changed before the next step runs, and its boolean
     * result is ignored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still working while the status is SAVING is not cancelled, so an in-progress
        // save is not cut short; a load or expansion is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expand is still running on the worker. The cancelled flag is never reset, so a later load
     * or expand handled by this instance reports cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; intents from
                // createLoadIntent carry 0 and skip the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist playlist = null;
                // A null or empty file name skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled run is reported as
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled()
                            || this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver can fetch the
                            // playlist with getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static playlist; with none loaded it reports
                // ERROR_EXPANDING with neither a file name nor an id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an unknown id, so callers must supply all
                    // four.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so saving is still attempted,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Held in a field so that onStartCommand and onDestroy can cancel the
                            // expansion while expand runs.
                            this.expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expanded = this.expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel that arrived during expansion wins over any result, and the
                    // expanded playlist is then not stored or announced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before the broadcast goes
                            // out and before the static field is replaced.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                mBroadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                this.savePlaylist(expanded, filename);
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
             }
        }
    }

    /**
     * Returns null for a stale, cancelled or failed load and leaves the reason in the status. On
     * success it sets FRESH and passes the playlist to AudioService. The loader goes into the
     * field so that cancellation can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, and the age is measured against the loader's
                // timestamp.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long elapsed = currentTime - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // elapsed exceeds maxAge, so the result is STALE. A timestamp later than now
                    // gives a negative elapsed, which also counts as stale.
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This handler is listed before the IOException one, which would otherwise catch
                // it because FileNotFoundException is a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * success becomes true only once save returns without throwing. A null playlist, a null or
     * empty file name, or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the file name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy leaves this loader running because the status is
            // SAVING.
            loader = new PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The status extra is set on every error broadcast, taken from the instance field that
     * setStatus updated just before; the file name and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mBroadcastManager.sendBroadcast(broadcast);
    }

}
