/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step is recorded as a PlaylistStatus,
 * both in a field and in shared preferences, so other components can poll it through readStatus
 * and the is helpers without binding to the service. Load reads a file through a PlaylistLoader,
 * rejects it when older than a maximum age, and stores the result in the static currentPlaylist.
 * Expand builds a new playlist from currentPlaylist plus four string-array resources and can then
 * save it. Cancel intents are caught in onStartCommand on the main thread, where they flag and
 * cancel the running loader or expander.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio110952_PlaylistManager extends IntentService
{

  // Intent actions to load, expand or save a playlist
  private static final String ACTION_LOAD =      getActionPrefix()+"action.LOAD";
  private static final String ACTION_EXPAND =    getActionPrefix()+"action.EXPAND";
  private static final String ACTION_SAVE =      getActionPrefix()+"action.SAVE";
  /**
   * Cancel is acted on in onStartCommand, because the IntentService queue would only deliver it
   * after the work it is meant to stop.
   */
  private static final String ACTION_CANCEL =    getActionPrefix()+"action.CANCEL";

  // Input parameter names
  static final String EXTRA_FILENAME =                    "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
   * onHandleIntent uses one day.
   */
  static final String EXTRA_MAX_AGE_MILLISECS =           "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Resource IDs of string arrays read by EXPAND. A missing extra becomes 0.
   */
  static final String EXTRA_FILES_RES_ID =                "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =               "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =         "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =          "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =        "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Output parameter names
  static final String EXTRA_STATUS =                      "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =                 "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";

  // Preferences file and specific keys
  private static final String PREFS_FILENAME =            getActionPrefix().substring(0, getActionPrefix().length()-1);
  /**
   * Holds PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
   */
  public static final String PREF_STATUS =                "STATUS";

  /**
   * Written on the worker thread and read in onDestroy on the main thread, which is why it is
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load and save, and read from the main thread by onStartCommand and onDestroy
   * to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent, and checked by LOAD after loading and by EXPAND before expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance and carries the playlist from a LOAD to a later
   * EXPAND or SAVE. It is replaced on a successful load or expand.
   */
  private static Playlist currentPlaylist;

  public Radio110952_PlaylistManager()
  {
    super("Radio110952_PlaylistManager");
  }

  public static String getActionPrefix() { return "com.fenvanix.texasusa.Radio110952.PlaylistManager."; }

  /**
   * A max age of 0 disables the staleness check, so a file loaded through this intent is accepted
   * whatever its age.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio110952_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or I/O error. If the loader reports
   * cancelled or failed, it returns without changing the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          return playlist;
        }
        // Example: the load starts at 1,000,000 and the loader timestamp is 900,000, giving an age
        // of 100,000. That is fresh under a one-day limit. A negative age, meaning a timestamp
        // after the start, also counts as stale.
        long fileAgeMillis = startTimeMillis - loader.timestamp;
        if (
                maxAgeMillis > 0 &&
                ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))
           )
        {
          setStatus(PlaylistStatus.STALE);
          // A stale playlist is reported as not loaded
          return null;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent sends the broadcast.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Called internally to set the status
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Save the status in the shared preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
   * if the stored text names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      // Initialise status from the shared preferences
      String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * These helpers read the stored status, not the field, so they work from any ContextWrapper even
   * when no service instance exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Runs when the service is stopped, for example by stopSelf after a cancel, while the worker
    // may still be busy. A loader is left alone during SAVING, so a save in progress keeps
    // running.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    {
      // There is an in-progress loader and we're not saving
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // There is an in-progress expander
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Intent broadcast;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename check, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null filename leaves the error broadcast without a filename extra, because
        // broadcastError skips null values.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation counts if it came through the flag, the loader, or the expander left from
          // the last expand.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist == null)
            {
              // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
              broadcast = new Intent();
              broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
              if (playlist != null)
              {
                broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        // Expands whatever playlist was last loaded, expanded or set. If there is none, the code
        // falls through to ERROR_EXPANDING and a bare error broadcast.
        Playlist toExpand = currentPlaylist;
        if (toExpand != null)
        {
          playlistId = toExpand.id;
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. In that case savePlaylist later reports
          // ERROR_SAVING, and only an empty string skips the save.
          boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          // A cancel that arrived before this point stops the work before any resources are read,
          // and the method returns at once.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          }
          else if (toExpand != null)
          {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander keeps the source playlist's id and title. The metadata below is
              // copied so that the built playlist carries it as well.
              expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResourceId),
                        titles = resources.getStringArray(titlesResourceId),
                        descriptions = resources.getStringArray(descriptionsResourceId),
                        trackTypes = resources.getStringArray(trackTypesResourceId);
                expander.description = toExpand.description;
                expander.imageUrl = toExpand.imageUrl;
                expander.author = toExpand.author;
                expander.category = toExpand.category;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during expand wins even if expand returned a
          // playlist.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            // The status order is EXPANDED, then SAVING and SAVED or ERROR_SAVING when
            // saveAfterExpanding is set. The last status stored is therefore the save result.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again. This earlier call covers the case where it rejects its
        // arguments and goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws IOException,
   * it ends with ERROR_SAVING and an error broadcast. The loader field holds the save, so
   * onDestroy will not cancel it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcast = new Intent();
          broadcast.setAction(Radio110952_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status extra always comes from the current field, so callers set the status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * These let other components read or replace the playlist that EXPAND and SAVE work on.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { Radio110952_PlaylistManager.currentPlaylist = playlist; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is still busy. The cancel intent is still passed to super and reaches
    // onHandleIntent, which ignores it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
