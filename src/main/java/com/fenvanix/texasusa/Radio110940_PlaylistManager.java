/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step writes a
 * PlaylistStatus name to private shared preferences, so other components can read progress through
 * the static getStatus and is…Expanding helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read. The expand step works on
 * the playlist that a LOAD or setCurrentPlaylist left there. CANCEL is acted on in onStartCommand,
 * on the main thread, so it can reach the loader or expander of a request that is already running.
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

public class Radio110940_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * that receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110940.PlaylistManager.";

    /**
     * The preference file name is the prefix without its trailing dot, giving
     * "com.fenvanix.texasusa.Radio110940.PlaylistManager".
     */
    private static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action names, so senders and receivers must use
     * these constants exactly.
     */
    private static final String EXTRA_FILENAME = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each operation on the worker thread. onStartCommand and onDestroy reach into it
     * from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand. Load and expand check it once their work has
     * returned.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance, which IntentService destroys once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;



    public Radio110940_PlaylistManager() {

        super("Radio110940_PlaylistManager");
    }



    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context cx, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, cx, Radio110940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }



    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the first request has
     * run.
     */
    static PlaylistStatus getStatus(ContextWrapper cx) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cx.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                // valueOf maps the name that setStatus wrote back to the enum constant.
                result = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }



    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }



    static void setCurrentPlaylist(Playlist pl) {

        currentPlaylist = pl;
    }



    /**
     * Returns null on any failure, and the status records why: NOT_FOUND, ERROR_LOADING or STALE.
     * When the loader ends cancelled or failed, it returns null without changing the status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {

        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started.
                final long minLastModified = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    return pl;
                }

                final long age = minLastModified - loader.timestamp;
                // Example: with maxAge 86,400,000 and a file written 90,000,000 ms before the
                // start, age exceeds maxAge, so the result is STALE. A timestamp later than the
                // start gives a negative age and is also STALE.
                if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {

                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it as current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(pl);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }



    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {

        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader assigned to the shared field, so onDestroy
            // can see that a save is in progress.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    static boolean isExpanding(ContextWrapper cx) {

        return (getStatus(cx) == PlaylistStatus.EXPANDING);
    }



    static boolean isLoadingOrExpanding(ContextWrapper cx) {

        PlaylistStatus status = getStatus(cx);
        return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
    }



    static boolean isSavingOrExpanding(ContextWrapper cx) {

        PlaylistStatus status = getStatus(cx);
        return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
    }



    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }



    /**
     * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }



    /**
     * The current status name is attached, so receivers can tell which step failed. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }



    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {

        // An in-progress save is not interrupted at destroy time, but a running or pending
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms, one day, applies only when the extra is absent.
            // Intents from createLoadIntent always carry 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);

            // Cancellation is checked after the load returns, so a cancelled request reports
            // CANCELLED_LOADING even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (pl != null) {
                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else {
                // The NOT_LOADED broadcast carries whatever status loadPlaylist left, so receivers
                // can tell STALE from NOT_FOUND or a load error.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands a snapshot of the current playlist and fails at once when nothing has been
            // loaded or set.
            final Playlist basePlaylist = currentPlaylist;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String basePlaylistId = basePlaylist.id;
            Playlist expandedPl = null;
            // Resource ids default to 0 when the extra is missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;

            // A null filename also passes this test. savePlaylist then rejects the null name with
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }

            else if (basePlaylist != null) {
                Resources res = getResources();

                if (res != null) {
                    expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrived during expansion overrides its result, and the result is
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (expandedPl != null) {
                // The status becomes EXPANDED before an optional save moves it on to SAVING and
                // then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPl);

                if (expandedPl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPl, filename);
                }
            }

            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // The save works on whichever playlist is current, loaded or expanded.
            setStatus(PlaylistStatus.SAVING);
            final Playlist pl = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs before the intent is queued, so a cancel reaches the operation
        // running in onHandleIntent instead of waiting behind it.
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

        // The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
