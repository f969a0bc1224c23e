/*
 * Runs playlist jobs one intent at a time on a background worker: loading a playlist file,
 * expanding the in-memory playlist from string-array resources, and saving it. Each job records
 * its progress as a PlaylistStatus in both a field and a private preferences file. That lets other
 * components query it through the static status helpers without reaching a service instance.
 * Results go out as local broadcasts carrying the filename, playlist ID or status name. The static
 * currentPlaylist links the jobs: a successful load or expand replaces it, and expand and save
 * read it, so expand and save need a load or setCurrentPlaylist first.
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

/**
 * IntentService handles queued intents one after another on a single worker thread, so at most one
 * load, expand or save runs at a time; onStartCommand and onDestroy run on the main thread, which
 * is why the fields they share with the worker are volatile.
 */
public class Radio110947_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name below; unlike EXTRA_PREFIX it includes the
     * Radio110947 segment, and getActionPrefix returns it.
     */
    final static String BROADCAST_ACTION_PREFIX = "com.fenvanix.texasusa.Radio110947.PlaylistManager.";

    // Prefix of the intent extra key names.
    final static String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.";

    // Name of the shared preferences file that keeps the last status.
    final static String PREFERENCES_NAME = "com.fenvanix.texasusa.Radio110947.PlaylistManager";

    /**
        Background tasks.
    */
    // Intent action that invokes loading of the playlist in the background with the filename intent extra parameter.
    public final static String ACTION_LOAD		                                = BROADCAST_ACTION_PREFIX + "action.LOAD";

    // Intent action that invokes expanding of the current playlist in the background via indexed resource arrays.
    public final static String ACTION_EXPAND		                            = BROADCAST_ACTION_PREFIX + "action.EXPAND";

    // Intent action that invokes saving of the current playlist in the background with the filename intent extra parameter.
    public final static String ACTION_SAVE		                                = BROADCAST_ACTION_PREFIX + "action.SAVE";

	// Intent action that cancels currently running background activity.
	public final static String ACTION_CANCEL		                            = BROADCAST_ACTION_PREFIX + "action.CANCEL";


    //////////
    // Intent extra (string) key names and values.
    //////////
    // (String) Playlist filename.
    public final static String EXTRA_FILENAME                                   = EXTRA_PREFIX + "extra.FILENAME";

    // (String) Playlist's unique ID.
    public final static String EXTRA_PLAYLIST_ID                                = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    //////////
    // Long Intent extras.
    //////////
    // Maximum age of the saved playlist before it is considered stale (0 means no limit).
    public final static String EXTRA_MAX_AGE_MILLISECS                          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    //////////
    // Intent extras for expanding.
    //////////
    // (int) resource ID of the array to be used as a list of audio file locations
    public final static String EXTRA_FILES_RES_ID							    = EXTRA_PREFIX + "extra.FILES_RES_ID";

    // (int) resource ID of the array to be used as a list of audio track titles
    public final static String EXTRA_TITLES_RES_ID							    = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    // (int) resource ID of the array to be used as a list of audio track descriptions
    public final static String EXTRA_DESCRIPTIONS_RES_ID					    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    // (int) resource ID of the array to be used as a list of audio track types
    public final static String EXTRA_TRACK_TYPES_RES_ID					        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // (boolean) Indicates whether to save the playlist after expanding it.
    public final static String EXTRA_SAVE_AFTER_EXPANDING					    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /*
	 * Broadcast intents that inform the caller of the results of the pending operation.
	 */
    public final static String BROADCAST_PLAYLIST_LOADED                        = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ended without a playlist and without cancellation; carries EXTRA_STATUS
     * and EXTRA_FILENAME.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED                    = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID of the expanded playlist, and is sent before any save
     * requested through EXTRA_SAVE_AFTER_EXPANDING.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED                      = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME; a save that does not complete sends BROADCAST_ERROR with status
     * ERROR_SAVING instead.
     */
    public final static String BROADCAST_PLAYLIST_SAVED                         = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Indicates that the operation to which this broadcast Intent belongs was not completed.
    public final static String BROADCAST_ERROR		                            = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

	// (String) Current status of the last operation.
	public final static String EXTRA_STATUS                                     = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set by a cancel intent on the main thread and read on the worker thread; once set it stays
     * true for the life of this service instance, and onHandleIntent checks it for load and expand
     * but not for save.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name, while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the most recent expand; besides being cancelled from the main thread, a
     * cancelled expander also makes a later load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is started or handled, so every broadcast
     * below stays inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The last playlist currently loaded into memory.
    private static Playlist currentPlaylist;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Radio110947_PlaylistManager() {
        super("Radio110947_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check
     * in loadPlaylist, whereas an intent without that extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio110947_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when reading the file was
     * cancelled or failed. In that last case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long playlistMaxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading the file, so the time spent loading does not count toward
                // the playlist's age.
                long timestampMillis = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                long ageMillis = timestampMillis - loader.timestamp;
                // A max age of zero or less skips the check, so a playlist of any age is accepted.
                if (playlistMaxAgeMillis > 0) {
                    // Example: saved at 1,000 ms and checked at 5,000 ms gives an age of 4,000;
                    // with a max age of 3,000 the playlist is STALE, and a negative age, from a
                    // saved timestamp later than now, is STALE as well.
                    if (ageMillis < 0 || ageMillis > playlistMaxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // FRESH is written and AudioService is told here, before onHandleIntent sets
                // currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers for any component with a
     * context even when no service instance exists; an absent key gives UNKNOWN, and valueOf
     * throws IllegalArgumentException for a stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper appContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = appContextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that ACTION_EXPAND and ACTION_SAVE work on; the field is static, so it
     * outlives the service instance for as long as the process lives.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast; an IOException does the same after printing its stack trace.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		boolean saved = false;

		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel or onDestroy arriving mid-save acts on this
			// save's loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, playlistFileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio110947_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio110947_PlaylistManager.EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
		}
    }

    /**
     * Writes the field and the preference together; commit writes synchronously, so the new status
     * is stored before the next step runs and getStatus in other components sees it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, so callers call setStatus first to say which step failed; a
     * null filename or ID is left out of the intent.
     */
    private void broadcastError(final String playlistFileName, final String unexpandedPlaylistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }

        if (unexpandedPlaylistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which keeps its last value after the service stops
     * until another job calls setStatus.
     */
    static boolean isExpanding(final ContextWrapper appContextWrapper) {
        return (getStatus(appContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper appContextWrapper) {
        final PlaylistStatus checkStatus = getStatus(appContextWrapper);
        return (checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper appContextWrapper) {
        final PlaylistStatus checkStatus = getStatus(appContextWrapper);
        return (checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcast manager used for all result broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING so an ongoing save can finish; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // allow saving to complete before quitting

            if (loader != null) {
                // cancel a loader that is still running
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // cancel an expander that is still running
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // IntentService's onDestroy quits the worker looper, so queued intents that have not
        // started are dropped.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn and dispatches on the action; a
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so the job shows as in
                // progress from its start.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // Missing and empty filenames both fail at once with ERROR_LOADING, before any
                // file is opened.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFileName, playlistMaxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled through the
                    // service flag, the loader or the expander is reported as CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (loadedPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or it is still
                        // LOADING if reading the file was cancelled or failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        playlist = loadedPlaylist;
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                // EXPANDING is written first, so isExpanding and the combined checks report true
                // for the whole job.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                // Expanding works on currentPlaylist, so it fails with ERROR_EXPANDING when
                // nothing was loaded or set; that error broadcast carries neither filename nor ID.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String unexpandedPlaylistID = unexpandedPlaylist.id;
                    // Each of the four extras must name a string-array resource; a missing one
                    // defaults to 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the save flag and a filename other than the
                    // empty string; a null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveExpandedPlaylist = (!"".equals(playlistFileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The service flag is checked only here, before expanding starts; a cancel
                    // that arrives during the expand is seen afterwards through
                    // expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it mid-expand; it takes the ID and title, then
                            // description, author and category, from the playlist being expanded.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                final String[] indexedFileLocations = res.getStringArray(filesResId);
                                final String[] indexedTrackTitles = res.getStringArray(titlesResId);
                                final String[] indexedTrackDescriptions = res.getStringArray(descriptionsResId);
                                final String[] indexedTrackTypes = res.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.category = unexpandedPlaylist.category;
                                playlist = expander.expand(indexedFileLocations, indexedTrackTitles, indexedTrackDescriptions, indexedTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result, so a playlist built before the
                    // cancel is dropped and currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistID);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistID);
                        } else {
                            // On success the order is: status EXPANDED, AudioService told,
                            // currentPlaylist replaced, BROADCAST_PLAYLIST_EXPANDED sent, then the
                            // optional save, which moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Hand the expanded playlist to the audio service
                            AudioService.onPlaylistExpanded(playlist);

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                            if (saveExpandedPlaylist) {
                                savePlaylist(playlist, playlistFileName);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses currentPlaylist, so a null playlist here ends in ERROR_SAVING just
                // as a bad filename does.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as the intent arrives, before IntentService queues it, so a cancel
     * acts on a running job instead of waiting its turn. It sets the service flag, marks the
     * loader CANCELLED, cancels the expander and calls stopSelf; the cancel intent is still passed
     * to super, which queues it for onHandleIntent to ignore.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
