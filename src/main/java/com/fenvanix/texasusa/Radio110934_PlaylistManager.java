/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome by local broadcast. A load reads a file
 * through a Playlist.PlaylistLoader, rejects it when older than the requested maximum age, and
 * keeps the result in the static loadedPlaylist. An expand builds a new playlist from
 * loadedPlaylist plus four string-array resources and can save it; a save writes loadedPlaylist to
 * a file, so a load or setLoadedPlaylist must come before either. Every status change goes into a
 * volatile field and into private shared preferences, where other components poll it through
 * readStatus and its helpers. Cancel intents are caught in onStartCommand on the main thread, so
 * they can flag the running loader and expander before the worker returns.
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

public class Radio110934_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; it is set by a successful load or expand or
     * by setLoadedPlaylist, and read as the source for expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * _TAG is a compile-time constant and is inlined, so the nested Actions and Broadcasts
     * constants get the full prefix even though _TAG is declared below, e.g. ACTION_LOAD ends in
     * "PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix()
    {
        return _TAG + '.';
    }

    /**
     * Also names the shared-preferences file that holds the status.
     */
    private static final String _TAG = "com.fenvanix.texasusa.Radio110934.PlaylistManager";

    /**
     * Holds the loader for the current load or save; volatile because onStartCommand and onDestroy
     * mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never cleared, so any later load or expand handled by this same instance also ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    public Radio110934_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio110934_PlaylistManager");
    }

    // Load intent that accepts a playlist file of any age
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Actions.ACTION_LOAD, null, context,
            Radio110934_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age test, since loadPlaylist only checks age when maxAge is above
        // zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts sent through this reach only receivers in this app's process.
        broadcastManager = LocalBroadcastManager
            .getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING,
        // which leaves a save begun by savePlaylist unmarked.
        if(status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // onHandleIntent is busy with an earlier intent.
        if(intent != null) {
            String act = intent.getAction();
            if(Actions.ACTION_CANCEL.equals(act)) {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // After this, onDestroy runs its own cancellation checks on any loader or expander
                // still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so pollers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; newLoadIntent sends 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel can arrive while loading, so the flag, the loader and any expander left
                // from an earlier expand are all checked after the load returns.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Radio110934_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, e.g. STALE for a file older than
                    // maxAge or NOT_FOUND for a missing file.
                    broadcastIntent.putExtra(Radio110934_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (Actions.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                // Needs a prior load or setLoadedPlaylist; otherwise the error broadcast has
                // neither filename nor playlist id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                // Absent ids default to 0; each of the four must name a real string array, since
                // Resources.getStringArray throws NotFoundException for 0 or an unknown id.
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then ends in ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Kept in the field so a cancel from onStartCommand can reach it during
                        // expand.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.title);
                        if(expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The new playlist carries over the source's metadata besides its id
                            // and title.
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;

                // Cancellation is checked after expand returns and reported with the source
                // playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcasts.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the expanded broadcast, moving status on to SAVED or
                    // ERROR_SAVING.
                    if(save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (Actions.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist or a missing or empty filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if(Actions.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way,
     * except when the loader reports cancelled or failed, which returns null with status left as
     * it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field so cancel and onDestroy can mark this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(playlistFile.isCancelled() || playlistFile.isFailed())
                    return null;
                long age = now - playlistFile.timestamp;
                // E.g. with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before
                // now is stale; a timestamp after now gives a negative age and is stale too.
                if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any invalid input or IOException ends in one ERROR_SAVING status and error broadcast; only
     * success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = false;

        if(playlist == null || filename == null || "".equals(filename))
            errorSaving = true;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping this playlist, so onDestroy sees a save in
            // progress.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch(IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            } else
                errorSaving = true;
        }

        if(errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously, which is acceptable on the worker thread and lets pollers
        // read the new status as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(_TAG, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString(PREF_STATUS, newStatus.name());
                prefsEdit.commit();
            }
        }
    }
    /**
     * The status name is always sent; filename and playlist id only when non-null, so receivers
     * must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(Radio110934_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing is stored; stored values come only from setStatus via name(),
     * so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(_TAG,
            Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(Radio110934_PlaylistManager.PREF_STATUS)) {
            String statusStr = prefs.getString(Radio110934_PlaylistManager.PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Reads the stored status, which persists across process restarts, so a value written before
     * the process ended is still read back.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers provide the source for expand or save without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    public static final String PREF_STATUS = "STATUS";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a load intent lacks the max-age
     * extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Holds a PlaylistStatus name on error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

    /**
     * These four ids supply the files, titles, descriptions and track types arrays, in that order,
     * to the expander.
     */
    static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by load, expand and save requests, and sent back on the loaded, saved and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    // If the following extra is set to true in an EXPAND intent, then the
    // playlist will be saved to the filename specified in the filename extra
    // after expanding it, otherwise the caller must send a SAVE intent to make
    // the service actually save the playlist
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions accepted by onStartCommand and onHandleIntent.
     */
    public static class Actions
    {
        public static final String ACTION_LOAD = Radio110934_PlaylistManager.getActionPrefix() + "action.LOAD";
        public static final String ACTION_SAVE = Radio110934_PlaylistManager.getActionPrefix() + "action.SAVE";
        public static final String ACTION_EXPAND = Radio110934_PlaylistManager.getActionPrefix() + "action.EXPAND";
        public static final String ACTION_CANCEL = Radio110934_PlaylistManager.getActionPrefix() + "action.CANCEL";
    }

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static class Broadcasts
    {
        public static final String ACTION_PLAYLIST_LOADED =
            Radio110934_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED =
            Radio110934_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_SAVED =
            Radio110934_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED =
            Radio110934_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_ERROR =
            Radio110934_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    }
}
