/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves it, handling one request at a time on a worker
 * thread. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as isLoading can check progress from any
 * ContextWrapper without a reference to the service. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved, error) that carry the filename, the playlist id or the status name.
 * The playlist from the last successful load or expand is kept in a static field, so a later
 * expand or save works on it. A cancel intent is acted on in onStartCommand on the main thread, so
 * it can flag a loader or expander that the worker is still running.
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
 * An {@link IntentService} for loading, saving and expanding playlists.
 *
 */
public class Radio110966_PlaylistManager extends IntentService {
  /**
   * Ends with a dot, so action and broadcast names built from it read "<prefix>action.LOAD" and
   * "<prefix>broadcast.ERROR".
   */
  private static final String INTENT_PREFIX =
      "com.fenvanix.texasusa.Radio110966.PlaylistManager.";
  /**
   * The preferences file name is the prefix without its trailing dot; setStatus and the static
   * readStatus both open this file, so they see the same stored status.
   */
  private static final String PREFS_NAME = INTENT_PREFIX.substring(0, INTENT_PREFIX.length() - 1);
  /**
   * Extras use a different prefix from the actions, so receivers must read extras with exactly
   * these keys.
   */
  private static final String EXTRA_PREFIX = "com.fenvanix.texasusa.PlaylistManager.";

  /* Value constants */

  private static final long ONE_DAY = 86400000L;

  /* Intent actions */
  private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
  /**
   * Acted on in onStartCommand; onHandleIntent only receives it afterwards and does nothing with
   * it.
   */
  private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

  /* Broadcast actions */
  private static final String PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Carries EXTRA_STATUS, so a receiver can tell STALE, NOT_FOUND and ERROR_LOADING apart.
   */
  private static final String PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Carries the status name at send time, plus the filename or playlist id when the sender knows
   * them.
   */
  private static final String ERROR = INTENT_PREFIX + "broadcast.ERROR";

  /* Intent extra keys */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /* Shared preference keys */
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so it outlives one service instance, and load, expand and save requests share it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never cleared, so within one service instance every later load
   * or expand also reports cancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * Replaced by each load and each save; onStartCommand and onDestroy act on whichever loader was
   * assigned last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Create an Intent to fetch a playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio110966_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so loads started through this helper
    // accept a saved playlist of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale, missing or
   * unreadable; only the stale, missing and unreadable cases change the status, so cancel or
   * failure leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load(), so the time spent loading is not counted in the age.
        long timeNow = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          return playlist;
        }
        long timeLoaded = loader.timestamp;
        // Example: saved at 1,000, now 86,402,000, max ONE_DAY (86,400,000): age 86,401,000
        // exceeds the max, so the playlist is STALE; a timestamp later than now gives a negative
        // age, which is also treated as stale.
        long ageMilliseconds = timeNow - timeLoaded;
        if ( maxAgeMilliseconds > 0
        && ( ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
          //the saved playlist is older than the allowed age
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist here, before onHandleIntent stores it in
        // currentPlaylist and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      } catch( FileNotFoundException fnf) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be caught there.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Gives UNKNOWN when nothing has been stored; a stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * Lets receivers build the broadcast action strings, which are this prefix plus "broadcast.…".
   */
  public static String getActionPrefix() {
    return INTENT_PREFIX;
  }

  /*
   * Sets the current playlist
   */
  static void setCurrentPlaylist(Playlist value) {
    // Changes the playlist that the next ACTION_EXPAND or ACTION_SAVE uses.
    currentPlaylist = value;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * with an error broadcast; a save replaces the loader field with one that wraps the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null
    && filename != null
    && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        // The status is set before the broadcast, so a receiver that checks readStatus sees SAVED.
        setStatus(PlaylistStatus.SAVED);

        Intent playlistSaved = new Intent();
        playlistSaved.setAction(PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    //If we got here, an error occurred while saving
    setStatus( PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a broadcast sent after this call finds the new status in
   * preferences; the field copy feeds broadcastError and onDestroy.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor prefsEditor = preferences.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS_KEY, value.name());
        prefsEditor.commit();
      }
    }
  }

  public Radio110966_PlaylistManager() {
    // IntentService needs a no-argument constructor so the system can create the service; the
    // string names its worker thread.
    super("Radio110966_PlaylistManager");
  }

  /**
   * Reads the status field, so callers set the error status first; the filename and id extras are
   * added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction(ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    // Reads the stored preference, so it reports the last status written even after the service
    // has stopped.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // Expanding counts as loading here.
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class depends on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left running so the write can finish; otherwise a pending or
    // running load is marked cancelled.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      // Each action sets its own starting status first, so the static readers see the request in
      // progress.
      if (ACTION_LOAD.equals(action)) {
        setStatus( PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis
            = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        // A missing or empty filename ends the request with ERROR_LOADING before any loader is
        // made.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // A cancel request, a cancelled loader, or a cancelled expander all end in
        // CANCELLED_LOADING. This happens even if a playlist was built.
        if (!cancelRequested
            && (loader == null || !loader.isCancelled())
            && (expander == null || !expander.isCancelled())) {
          // A null playlist here means loadPlaylist already left the reason in status, and the
          // not-loaded broadcast passes it on.
          if (playlist != null) {
            if (playlist != null) {
              Intent playlistLoaded = new Intent();
              playlistLoaded.setAction(PLAYLIST_LOADED);
              playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets the
              // new playlist.
              currentPlaylist = playlist;
              playlistLoaded.putExtra(EXTRA_FILENAME, filename);
              playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(playlistLoaded);
            }
          } else {
            Intent playlistNotLoaded = new Intent();
            playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoaded);
          }
        } else {
          // Replaces whatever status loadPlaylist set, including FRESH.
          setStatus( PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        Playlist playlist = null;
        String playlistId = null;
        if (source != null) {
          playlistId = source.id;
        } else {
          // There is nothing to expand without a current playlist, so it ends with ERROR_EXPANDING
          // and no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Callers must supply all four array resource ids; a missing extra gives 0, and
        // getStringArray(0) throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfter = false;
        // A null filename also passes this test; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        // Checked before any resources are read, so a request already cancelled does no work.
        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else if (source != null) {
          Resources res = getResources();
          if (res != null) {
            // The expander takes the current playlist's id, title and metadata. currentPlaylist is
            // replaced only after expansion succeeds.
            expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (expander != null) {
              String[] expanderFiles = res.getStringArray(filesResId);
              String[] expanderTitles = res.getStringArray(titlesResId);
              String[] expanderDescriptions = res.getStringArray(descriptionsResId);
              String[] expanderTrackTypes = res.getStringArray(trackTypesResId);
              expander.description = source.description;
              expander.author = source.author;
              expander.category = source.category;
              expander.imageUrl = source.imageUrl;
              // The four arrays are passed in parallel, in files, titles, descriptions,
              // track-types order.
              playlist = expander.expand(
                  expanderFiles,
                  expanderTitles,
                  expanderDescriptions,
                  expanderTrackTypes
              ).build();
            }
          }
        }
        // A cancel that arrives during expansion is seen only after expand() returns; any result
        // it produced is dropped.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          //The audio service is told about the expanded playlist
          //before it replaces the current one
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent playlistExpanded = new Intent();
            playlistExpanded.setAction(PLAYLIST_EXPANDED);
            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers and a later save see the expanded
            // playlist.
            currentPlaylist = playlist;
            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
          }
          if (saveAfter) {
            // The save sets SAVING and then SAVED or ERROR_SAVING, so the stored status no longer
            // says EXPANDED.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
        setStatus( PlaylistStatus.SAVING);
        savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        //handled by onStartCommand:
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() leads to onDestroy, which cancels again any loader or expander that is still
        // pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
