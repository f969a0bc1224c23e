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
 * IntentService runs queued intents one at a time on a worker thread. The status is also written
 * to shared preferences so that the static isLoading, isSaving and isExpanding checks can read it
 * from other components.
 */
public class Radio110962_PlaylistManager extends IntentService
{

/**
 * The state of progress of loading, expanding or saving a playlist.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * The playlist reader/writer.
 */
private volatile Playlist.PlaylistLoader storage;
/**
 * The playlist expander.
 */
private volatile Playlist.PlaylistExpander expander;
    /**
     * Whether the service was cancelled.
     */
    private volatile boolean cancelled;

/**
 * The broadcast manager.
 */
private LocalBroadcastManager broadcastManager;
/**
 * The loaded playlist.
 */
private static Playlist loadedPlaylist;
/**
 * Creates a load intent.
 * @param context The context.
 * @param filename Name of the playlist file to load.
 * @return an intent to load a playlist.
 */
static Intent createLoadIntent(final Context context, final String filename) {
    // A max age of 0 turns off the age check. An intent with no MAX_AGE_MILLISECS extra gets the
    // 24-hour default in onHandleIntent instead.
    final Intent intent = new Intent(Radio110962_PlaylistManager.getActionPrefix() +
        "action.LOAD", null, context, Radio110962_PlaylistManager.class);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return intent;
}
/**
 * Load a playlist file.
 * Does not broadcast.
 * @param filename The filename.
 * @param maxAge Maximum age allowed, in milliseconds.
 * (0 or any negative number means no limit.)
 * @return the playlist on success, null on failure.
 */
private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null) {
        try {
            // The time is taken before the load starts, so the age is counted from the start of
            // the load.
            final long now = System.currentTimeMillis();
            this.storage.load(this, filename);
            // A cancelled or failed load returns null without setting a status, so the status
            // stays LOADING.
            if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                final long age = now - this.storage.timestamp;
                // With a limit in force, a timestamp in the future (negative age) also counts as
                // stale. Example: maxAge 86,400,000 and a file saved 90,000,000 ms ago gives
                // STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
                } else {
                    playlist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before the PLAYLIST_LOADED broadcast
                    // is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
    }
    return playlist;
}
/**
 * Reads the persistent status.
 * @param contextWrapper The context wrapper.
 * @return the status.
 */
static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        "com.fenvanix.texasusa.Radio110962.PlaylistManager", Context.MODE_PRIVATE);
    // If the stored name no longer matches a PlaylistStatus constant, valueOf throws
    // IllegalArgumentException.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
}
/**
 * @return the prefix for actions.
 */
public static String getActionPrefix() {
    // Every action and broadcast name is built from this prefix. Changing it changes what
    // onHandleIntent, onStartCommand and receivers match.
    return "com.fenvanix.texasusa.Radio110962.PlaylistManager.";
}
/**
 * Sets the loaded playlist.
 * @param playlist The playlist.
 */
@SuppressWarnings("static-access")
static void setLoadedPlaylist(final Playlist playlist) {
    Radio110962_PlaylistManager.loadedPlaylist = playlist;
}
/**
 * Saves a playlist to a file.
 * @param playlist The expanded playlist.
 * @param filename The filename.
 */
private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
    if (playlist == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.storage = new Playlist.PlaylistLoader(playlist);
    if (this.storage != null) {
        try {
            this.storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent savedIntent = new Intent();
            savedIntent.setAction(getActionPrefix() +
                "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
            // This broadcast is sent only after save returned without an IOException.
            broadcastManager.sendBroadcast(savedIntent);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
/**
 * Sets the status.
 * @param status The new status.
 */
private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // The preferences file name must match the one in readStatus. commit writes synchronously, so
    // static readers see the new status as soon as this returns.
    final SharedPreferences sharedPreferences = getSharedPreferences(
        "com.fenvanix.texasusa.Radio110962.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
        return;
    }
    final SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor == null) {
        return;
    }
    editor.putString("STATUS", status.name());
    editor.commit();
}
/**
 * Broadcast an error.
 * @param filename The filename.
 * @param playlistId The playlist ID.
 */
private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() +
        "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra carries the status most recently set, so callers set the status before calling
    // this.
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
            filename);
    }
    if (playlistId != null) {
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
    }
    broadcastManager.sendBroadcast(intent);
}
/**
 * Gets the loaded playlist.
 * @return the playlist or null if no playlist is currently loaded.
 */
@SuppressWarnings("static-access")
static Playlist getLoadedPlaylist() {
    return Radio110962_PlaylistManager.loadedPlaylist;
}
/**
 * Whether the service is expanding a playlist.
 * @param contextWrapper The context wrapper.
 * @return true if the service is expanding a playlist, else false.
 */
@SuppressWarnings("static-access")
static boolean isExpanding(final ContextWrapper contextWrapper) {
    return Radio110962_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}
/**
 * Whether the service is loading a playlist.
 * @param contextWrapper The context wrapper.
 * @return true if the service is loading or expanding a playlist, else false.
 */
@SuppressWarnings("static-access")
static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = Radio110962_PlaylistManager.readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}
/**
 * Whether the service is saving a playlist.
 * @param contextWrapper The context wrapper.
 * @return true if the service is saving or expanding a playlist, else false.
 */
@SuppressWarnings("static-access")
static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = Radio110962_PlaylistManager.readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}
/**
 * Constructor.
 */
public Radio110962_PlaylistManager()
{
  super("Radio110962_PlaylistManager");
}
/**
 * @see android.app.Service#onCreate
 */
@Override
public void onCreate()
{
    super.onCreate();
    // Every broadcast uses this manager, so it is created here before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
}
    /**
     * @see android.app.Service#onDestroy
     */
    @Override
    public void onDestroy() {
        // If we're not saving then cancel the storage
        if (this.status != PlaylistStatus.SAVING) {
            // While the status is SAVING the storage is not cancelled, so the save keeps running.
            if (this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * @see android.app.IntentService#onHandleIntent
     */
@Override
protected void onHandleIntent(final Intent intent)
{
  if (intent != null) {
    final String action = intent.getAction();
    // LOADING is persisted before the extras are checked, so a bad filename moves it on to
    // ERROR_LOADING.
    if((getActionPrefix() + "action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(
          "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
      final long maxAge = intent.getLongExtra(
          "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // The cancelled flag is set from onStartCommand on the main thread while this runs, which
        // is why it is volatile.
        if (this.cancelled ||
                (this.storage != null && this.storage.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
      }
      if (playlist != null) {
        // Broadcast the fact that a playlist has been loaded
        if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(getActionPrefix() +
              "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers calling
            // getLoadedPlaylist get the new one.
            Radio110962_PlaylistManager.loadedPlaylist = playlist;
          loadedIntent.putExtra(
              "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra(
              "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      } else {
        // Broadcast the fact that a playlist could not be loaded
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING after a silent
        // failure or cancel.
        notLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS",
            status.name());
        notLoadedIntent.putExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      }
    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding always starts from the currently loaded playlist. If none is loaded,
        // ERROR_EXPANDING is reported with no playlist id.
        final Playlist currentPlaylist = Radio110962_PlaylistManager.loadedPlaylist;
        if (currentPlaylist != null) {
        // Get the expanded playlist
        Playlist playlist = null;
        final String playlistId = currentPlaylist.id;
        // All four resource ids are needed. 0 is not a valid resource id, so getStringArray throws
        // for any id left at its default.
        final int filesResId = intent.getIntExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra(
            "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off. A null filename still passes this check, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(
                        "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
        } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                        currentPlaylist.title);
                if (this.expander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(
                            descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(
                            trackTypesResId);
                    // Metadata is copied from the loaded playlist; only the tracks come from the
                    // resource arrays.
                    this.expander.author = currentPlaylist.author;
                    this.expander.description = currentPlaylist.description;
                    this.expander.imageUrl = currentPlaylist.imageUrl;
                    playlist = this.expander.expand(files, titles, descriptions,
                        trackTypes).build();
                }
            }
        }
        // Cancellation is checked after build, and a playlist built by a cancelled expander is
        // discarded.
        if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        // Broadcast the fact that a playlist has been expanded
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() +
                "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As with loading, the static playlist is replaced before the broadcast goes out.
              Radio110962_PlaylistManager.loadedPlaylist = playlist;
            expandedIntent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving runs after the EXPANDED broadcast, and its SAVING or SAVED status overwrites
          // EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // This saves whatever playlist is loaded at the time. If none is loaded, ERROR_SAVING is
        // reported.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
        savePlaylist(getLoadedPlaylist(), filename);
    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
    }
  }
}
    /**
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread straight away,
            // while onHandleIntent would only reach it after the current work. stopSelf then leads
            // to onDestroy, which cancels again.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancel the storage and expander
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
