/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in SharedPreferences, so the static helpers can query progress from any
 * component, even after the service has stopped. Expand and save both work on the static
 * currentPlaylist. That field is set by a successful load or expand broadcast or by
 * setCurrentPlaylist, so one of those must happen before an expand or save. A cancel intent is
 * handled on the main thread in onStartCommand, before it is queued. It sets flags and cancels the
 * loader or expander that the worker checks once a load or expand returns.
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

public class Radio110957_PlaylistManager extends IntentService {
    
    /**
     * Prefix for every action and broadcast name, and the value returned by getActionPrefix; the
     * extras use the separate EXTRA prefix.
     */
    private static final String PACKAGE =
        "com.fenvanix.texasusa.Radio110957.PlaylistManager.";
    private static final String EXTRA = "com.fenvanix.texasusa.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = Radio110957_PlaylistManager.EXTRA + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        Radio110957_PlaylistManager.EXTRA + "PLAYLIST_ID";
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic without overflow. It applies
     * only when a load intent lacks the max-age extra; createLoadIntent always supplies 0L
     * instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours
    
    private static final String ACTION = Radio110957_PlaylistManager.PACKAGE + "action.";
    private static final String ACTION_LOAD = Radio110957_PlaylistManager.ACTION + "LOAD";
    private static final String ACTION_EXPAND = Radio110957_PlaylistManager.ACTION + "EXPAND";
    private static final String ACTION_CANCEL = Radio110957_PlaylistManager.ACTION + "CANCEL";
    private static final String ACTION_SAVE = Radio110957_PlaylistManager.ACTION + "SAVE";
    
    // Extra for Radio110957_PlaylistManager.ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS =
        Radio110957_PlaylistManager.EXTRA + "MAX_AGE_MILLISECS";
    
    // Extras for Radio110957_PlaylistManager.ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID =
        Radio110957_PlaylistManager.EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        Radio110957_PlaylistManager.EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        Radio110957_PlaylistManager.EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        Radio110957_PlaylistManager.EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        Radio110957_PlaylistManager.EXTRA + "SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the private preferences file; the PLAYLIST_STATUS key inside it holds the enum
     * constant name written by setStatus.
     */
    private static final String SHARED_PREFERENCES =
        "com.fenvanix.texasusa.Radio110957.PlaylistManager";
    
    private static final String PLAYLIST_STATUS = "STATUS";
    
    private static final String EXTRA_STATUS = Radio110957_PlaylistManager.EXTRA + "STATUS";
    
    private static final String BROADCAST = Radio110957_PlaylistManager.PACKAGE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
        Radio110957_PlaylistManager.BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        Radio110957_PlaylistManager.BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        Radio110957_PlaylistManager.BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        Radio110957_PlaylistManager.BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Radio110957_PlaylistManager.BROADCAST + "ERROR";
    
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and
     * broadcastPlaylistNotLoaded put its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy for as long
     * as the process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Never reset within an instance: once set, any later LOAD in this instance reports
     * CANCELLED_LOADING, and any later EXPAND stops at its first check. SAVE does not look at it.
     */
    private volatile boolean cancelled;
    
    public Radio110957_PlaylistManager () { super("Radio110957_PlaylistManager"); }
    
    /**
     * A max age of 0L makes loadPlaylist accept the stored file however old its timestamp is.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(Radio110957_PlaylistManager.ACTION_LOAD, null, context,
                Radio110957_PlaylistManager.class);
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue, so a cancel takes effect
     * while a job is still running. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where no branch matches it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio110957_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The loader is not cancelled while SAVING because savePlaylist reuses the loader field for
     * the write in progress.
     */
    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        
        if (Radio110957_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Radio110957_PlaylistManager.EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(
                Radio110957_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                Radio110957_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename never reaches the loader; the error broadcast then carries
            // only the ERROR_LOADING status, plus the filename extra if it was empty rather than
            // null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and takes priority, so even a playlist
                // that loaded successfully is reported as CANCELLED_LOADING.
                if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result covers not found, stale, I/O error and a failed loader.
                    // loadPlaylist has already set the matching status, and the broadcast carries
                    // it.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (Radio110957_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs an existing playlist to take the id, title, description, image and
            // author from.
            Playlist current = Radio110957_PlaylistManager.currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            int filesResId       = intent.getIntExtra(Radio110957_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId      = intent.getIntExtra(Radio110957_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                Radio110957_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId  = intent.getIntExtra(Radio110957_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            
            String filename = intent.getStringExtra(Radio110957_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes the empty-string test, because "".equals(null) is false. With
            // the save flag set, savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) &&
                intent.getBooleanExtra(
                    Radio110957_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist playlist = null;
            Resources res;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if ((res = getResources()) != null) {
                // The expander is created with the current playlist's id and title; its other
                // metadata is copied from the same playlist before expand runs.
                expander = new Playlist.PlaylistExpander(current.id, current.title);
                
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    
                    expander.description = current.description;
                    expander.imageUrl = current.imageUrl;
                    expander.author = current.author;
                    // The four arrays are passed in the order files, titles, descriptions, track
                    // types, read from the resource ids in the intent.
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
            
            // The expander's own cancel flag is checked before the result, so a cancel during
            // expansion wins even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, and the broadcast below installs
                // it as current.
                AudioService.onPlaylistExpanded(playlist);
                // This broadcast also makes the expanded playlist the current one, before any
                // save.
                broadcastPlaylistExpanded(playlist);
                // When saving follows, the status moves from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if (!saveAfterExpanding) return;
                savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Radio110957_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Radio110957_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever playlist is current at the time; a null current playlist ends in
            // ERROR_SAVING.
            savePlaylist(Radio110957_PlaylistManager.currentPlaylist, filename);
        }
    }
    
    /**
     * The current time is read before load, so time spent loading does not count toward the age.
     * Example: maxAge 86,400,000 and a timestamp 2 h old gives age 7,200,000, which is in range,
     * so the status is FRESH. A future timestamp gives a negative age and the status STALE. A
     * maxAge of zero or less accepts any age.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        
        Playlist playlist = null;
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader ends cancelled or failed, no status is set here, so it stays LOADING
            // and null is returned.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * A success returns early after its broadcast. Every other path, whether a null playlist, a
     * null or empty filename, or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which onDestroy leaves
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    public static String getActionPrefix () { return Radio110957_PlaylistManager.PACKAGE; }
    static void setCurrentPlaylist (Playlist playlist) {
        Radio110957_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a running service. A missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                Radio110957_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Radio110957_PlaylistManager.PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(
                Radio110957_PlaylistManager.PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns; the
     * callers here run on the worker thread.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                Radio110957_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(Radio110957_PlaylistManager.PLAYLIST_STATUS, status.name());
        editor.commit();
    }
    
    /**
     * The status extra tells receivers which failure happened; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(Radio110957_PlaylistManager.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Radio110957_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(Radio110957_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(Radio110957_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(result);
    }
    /**
     * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist already see
     * the expanded playlist.
     */
    private void broadcastPlaylistExpanded (Playlist result) {
        if (result == null) return;
        Intent intent = new Intent();
        intent.setAction(Radio110957_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio110957_PlaylistManager.currentPlaylist = result;
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded (Playlist playlist, String fileName) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(Radio110957_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast, so receivers reading getCurrentPlaylist get the playlist just
        // loaded.
        Radio110957_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * The status extra, which is NOT_FOUND, STALE, ERROR_LOADING or still LOADING, lets receivers
     * tell why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded (String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio110957_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved (String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio110957_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio110957_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    
    static Playlist getCurrentPlaylist () { return Radio110957_PlaylistManager.currentPlaylist; }
    
    /**
     * This and the two helpers below read the persisted status, so they report the last status
     * written, even after the service has stopped.
     */
    static boolean isExpanding (ContextWrapper context) {
        return Radio110957_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = Radio110957_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = Radio110957_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
}
