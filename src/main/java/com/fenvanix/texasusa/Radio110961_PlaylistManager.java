/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by intent action, and reports each outcome through local broadcasts whose
 * actions start with getActionPrefix(). Every step records a PlaylistStatus in a volatile field
 * and in shared preferences, so the static helpers can check progress from any ContextWrapper. A
 * load stores its result in the static loadedPlaylist. Expand reads that playlist, builds a fuller
 * one from four string-array resources and replaces it, and save writes whatever is held there, so
 * a load must come before an expand or a save. A cancel action takes effect in onStartCommand,
 * before it is queued, by flagging the service and cancelling the active loader and expander.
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

public class Radio110961_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel action and checked after loading and before expanding; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance: LOAD and EXPAND store their playlist here, and
     * a later EXPAND or SAVE, possibly handled by a new instance, reads it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Radio110961_PlaylistManager() {
        super("Radio110961_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request whose action equals getActionPrefix() plus action.LOAD; a maximum age
     * of 0 turns off the age check in loadPlaylist, while an intent without that extra gets one
     * day (86,400,000 ms).
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110961.PlaylistManager.action.LOAD", null, context, Radio110961_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the loader was cancelled or failed, when the saved copy is stale, or when
     * reading threw. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or
     * failed load leaves it unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return playlist;
        }
        PlaylistStatus status;
        try {
            // The time is taken before load, so age is measured from when the request started, not
            // from when reading ended.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                // Example: with maxAgeMillis 86,400,000 and a timestamp two hours old, age is
                // 7,200,000, so the playlist is FRESH; one 25 hours old is STALE.
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A positive maximum age rejects saved playlists that are too old or dated in the future
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = this.playlistLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            return playlist;
        }
        catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(status);
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus so callers outside the service can check progress;
     * UNKNOWN when nothing was ever stored. Only enum names are written, so valueOf gets a valid
     * constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenvanix.texasusa.Radio110961.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * A null playlist, such as a SAVE before any load, or a null or empty file name fails at once
     * with ERROR_SAVING and an error broadcast; otherwise the playlist is written through a new
     * loader, and PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in the field lets onDestroy see it; onDestroy leaves the
        // loader alone while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }

    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvanix.texasusa.Radio110961.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Radio110961_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Sends the current status name, so the status must be updated before the call; the file name
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return Radio110961_PlaylistManager.loadedPlaylist;
    }

    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110961.PlaylistManager.";
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; IntentService calls onCreate before it hands intents to
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted when the service is destroyed; a running or
        // pending load is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
            // request.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that did load is still
            // dropped and reported as CANCELLED_LOADING.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so that a receiver calling getLoadedPlaylist
                    // gets this playlist.
                    setLoadedPlaylist(playlist);
                    loadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells why: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                // the loader failed without an exception.
                notLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // Taken before expanding so that error broadcasts name the playlist that was being
            // expanded.
            final String playlistId = loadedPlaylist.id;
            // Callers must send all four resource ids: the default 0 is not a valid resource id,
            // and getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
            // A null file name passes the empty-string test. Example: with FILENAME absent and
            // SAVE_AFTER_EXPANDING true, the expanded broadcast is followed by savePlaylist ending
            // in ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                final Resources resources = this.getResources();
                expandedPlaylist = null;
                if (resources != null) {
                    // Only id and title go to the constructor; description, category, author and
                    // image URL are copied onto the expander before expand builds the new
                    // playlist.
                    this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    expandedPlaylist = null;
                    if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.category = loadedPlaylist.category;
                        playlistExpander.author = loadedPlaylist.author;
                        playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expansion wins over any result the expander returned.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before it replaces the loaded one
                // in loadedPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    setLoadedPlaylist(expandedPlaylist);
                    expandedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // The save runs on the same worker thread after the expanded broadcast, so
                // PLAYLIST_SAVED or an error always follows PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, fileName);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever is held in loadedPlaylist, which is the expanded playlist if an
            // expand has run since the last load.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME"));
        }
        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {}
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before super queues it, so a cancel
        // reaches the loader and expander while the worker thread is still busy with an earlier
        // request; the queued cancel intent then does nothing in onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
