package com.fenvanix.texasusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist manager requests in
 * a background thread.
 */
public class Radio110956_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by static callers. Only a successful load or
     * expansion replaces it, and an expand request reads it as its input.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set, so every later LOAD or EXPAND intent handled by this service instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio110956_PlaylistManager() {
        super("Radio110956_PlaylistManager");
    }


    /**
     * Creates an intent that starts this service to LOAD the playlist
     *
     * @param context  the calling context
     * @param filename the filename of the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio110956_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so the file is used
        // however old it is. The 24-hour default applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    /**
     * Loads the playlist from a file.
     *
     * @param filename     the filename of the playlist to load.
     * @param maxAgeMillis the maximum age of the playlist in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
            try {
                // The time is taken before reading, so read time does not count toward the age.
                // With maxAgeMillis 86,400,000 and a file written 25 hours ago, fileAge is
                // 90,000,000, so the status becomes STALE and null is returned. A future timestamp
                // gives a negative age and is also STALE.
                long currentDateTime = System.currentTimeMillis();
                // If the loader is cancelled or stopped during the read, null is returned and the
                // status is left as the caller set it.
                loader.load(this, filename);

                // If user chose to cancel the task then return
                if ((loader.isCancelled()) || (loader.isFailed()))
                    return result;

                // If the file is newer than the max age then can use it
                long fileAge = currentDateTime - loader.timestamp;

                // Check to see if the file is fresh enough
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    // Playlist file is too old so return
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores and broadcasts the
                    // playlist, and even when a later cancel check discards it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException exc) {
                // A missing file is kept apart from other I/O errors. Either way null is returned
                // and the caller broadcasts the status as the reason.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * Attempts to read the current status of the playlist manager.
     *
     * @return the status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status was ever stored. The preferences name must match the one
        // in setStatus. A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException. The stored value outlives the service.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Read the preferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.fenvanix.texasusa.Radio110956.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            String status = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Gets the {@link Playlist} represented by the current status of the playlist manager.
     *
     * @return the {@link Playlist} corresponding to the current status of the playlist manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the Playlist represented by the current status of the playlist manager.
     *
     * @param playlist the Playlist represented by the current status of the playlist manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio110956_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Checks if the playlist is in the process of being loaded this includes state from the
     * start of loading playlist data, through the expansion of playlist information.
     *
     * @return true if playlist is in the process of being loaded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result;

        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too, matching the load-then-expand sequence.
        result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * Checks if the playlist is in the process of being expanded.
     *
     * @return true if playlist is in the process of being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is in the process of being saved.
     *
     * @return true if playlist saving is in progress.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean result;

        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand request can end in savePlaylist.
        result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or a null or empty filename, this fails at once with ERROR_SAVING. The
        // error broadcast then carries no filename if it was null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so that onDestroy leaves the loader alone while the file is written.
        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field so that a cancel in onStartCommand sets this loader's state as
        // well.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast the saved playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it for EXTRA_STATUS. Each error
        // broadcast must therefore follow its setStatus call.
        this.status = status;

        // Save the status in a shared preference
        SharedPreferences preferences = getSharedPreferences(
                "com.fenvanix.texasusa.Radio110956.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
        // instead of waiting in the queue behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            // Cancel loading of the playlist
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel expanding of playlist URLS
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The superclass still queues the cancel intent. onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcast manager to broadcast messages to containing activities
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any currently executing playlist load task
        if ((status != PlaylistStatus.SAVING) && (loader != null))
            if ((loader.isPending()) || (loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        // Cancel any playlist expansion still in progress
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoading is true from the start of the
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is missing. createLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    // The cancel check below runs after the load. A cancel therefore wins even
                    // over a playlist that was built, and that playlist is not published.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check to see if the user has cancelled the playlist load
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast playlist load not successful
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast playlist load error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist and resource ID's from the currently loaded playlist
                Playlist playlist;

                // Retrieve the current playlist
                Playlist currentPlaylist = Radio110956_PlaylistManager.getCurrentPlaylist();
                // Expansion works on the playlist left by an earlier successful load. Without one
                // it fails at once.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                // Extract information needed to expand the current playlist metadata
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing (null) filename still asks to
                // save, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast expanded playlist not successful
                    broadcastError(null, currentPlaylist.id);

                    playlist = null;
                    return;
                } else if (currentPlaylist != null) {
                    // Expand the playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title
                        );

                        if (expander != null) {
                            // Each resource ID defaults to 0 when its extra is missing.
                            // getStringArray throws Resources.NotFoundException for that ID, and
                            // nothing here catches it.
                            String[] resolvedFiles = resources.getStringArray(filesResId);
                            String[] resolvedTitles = resources.getStringArray(titlesResId);
                            String[] resolvedDescriptions = resources.getStringArray(descriptionsResId);
                            String[] resolvedTrackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the loaded playlist. Only the tracks come
                            // from the resource arrays.
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            playlist = expander.expand(resolvedFiles, resolvedTitles,
                                    resolvedDescriptions, resolvedTrackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else {
                    playlist = null;
                }

                // Check to see if the user has cancelled the playlist expansion
                if ((expander != null) && (expander.isCancelled())) {
                    // A cancel during expansion discards the built playlist and leaves
                    // currentPlaylist as it was.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast expanded playlist not successful
                    broadcastError(null, playlistId);
                } else {
                    // The playlist is expanded.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. The static field is replaced with
                        // the expanded one only below.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so that receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            Radio110956_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast. The status then moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast expanded playlist not successful
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio110956_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    public static String getActionPrefix() {
        return "com.fenvanix.texasusa.Radio110956.PlaylistManager.";
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int and fits below
     * 2,147,483,647.
     */
    private static final long DEFAULT_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;     // assume 24 hours as max age

    public static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * getActionPrefix returns a constant, so these initializers do not depend on field order.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The key inside the private preferences file shared by setStatus and readStatus.
     */
    public static final String PREFERENCE_STATUS = "STATUS";
}
