/*
 * Runs playlist work (load from a file, expand with string-array resources, save to a file) on the
 * IntentService worker thread, one intent at a time. Results go out as local broadcasts. The last
 * playlist produced is cached in a static field, and later EXPAND and SAVE intents act on that
 * cached playlist. Each step writes a status to SharedPreferences, so other components can poll it
 * through the static readStatus helpers. A CANCEL intent is caught in onStartCommand on the main
 * thread, while any running intent is still in progress, and raises volatile flags that the worker
 * checks after loading or expanding.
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

/**
 * IntentService queues intents and hands them to onHandleIntent in arrival order on a single
 * worker thread, so a LOAD, EXPAND and SAVE sent together run one after another.
 */
public class Radio110938_PlaylistManager extends IntentService {

  // Commands

  public static final String ACTION_LOAD         = getPrefix() + "action.LOAD";
  /**
   * EXPAND and SAVE both work on the playlist cached by an earlier successful LOAD or EXPAND; with
   * nothing cached, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
   */
  public static final String ACTION_EXPAND       = getPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE         = getPrefix() + "action.SAVE";
  /**
   * Acted on in onStartCommand, so it takes effect without waiting behind the intent currently
   * being handled.
   */
  public static final String ACTION_CANCEL       = getPrefix() + "action.CANCEL";

  // Results

  public static final String PLAYLIST_LOADED     = getPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Carries EXTRA_STATUS naming why, for example STALE, NOT_FOUND or ERROR_LOADING, or LOADING
   * when the loader finished without a playlist.
   */
  public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED   = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED      = getPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Always carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the failing
   * step knew them.
   */
  public static final String ERROR               = getPrefix() + "broadcast.ERROR";

  // Extras

  public static final String EXTRA_FILES_RES_ID                     = "com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID                    = "com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID              = "com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID               = "com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME                         = "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns the age check in loadPlaylist off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS                = "com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Ignored when EXTRA_FILENAME is the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING             = "com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID                      = "com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                           = "com.fenvanix.texasusa.PlaylistManager.extra.STATUS";

  // Status storage

  private static final String  SHARED_PREFS_NAME           = getPrefix().substring(0, getPrefix().length() - 1); // Does not include the trailing '.'
  private static final String  SHARED_PREF_KEY_STATUS      = "STATUS";

  /**
   * Max age is set to 0, so the age check is off and a playlist is returned however old its file
   * is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio110938_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

// Class Methods -----------------------------------------------------------------------------------------------------------------------------------

 public static String getPrefix()
 {
   // Returns a literal instead of reading a field, so the static constants above can call it
   // during class initialization without depending on the order in which fields are initialized.
   return "com.fenvanix.texasusa.Radio110938.PlaylistManager.";
 }

 // Caches the last playlist we worked with.
 private static Playlist lastPlaylist;

 static Playlist getLastPlaylist()
 {
   return lastPlaylist;
 }

 /**
  * The cache is static, so it is shared by every instance of the service and by callers in the
  * same process, and it outlives the service between intents.
  */
 static void setLastPlaylist(Playlist aPlaylist)
 {
   lastPlaylist = aPlaylist;
 }

 /**
  * Gives UNKNOWN when nothing has been stored yet; otherwise the stored string is an enum name
  * written by setStatus, and valueOf maps it back.
  */
 static PlaylistStatus readStatus(ContextWrapper contextWrapper)
 {
   PlaylistStatus status = PlaylistStatus.UNKNOWN;
   SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
   if (null != prefs && prefs.contains(SHARED_PREF_KEY_STATUS))
     status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
   return status;
 }

 static boolean isExpanding(ContextWrapper contextWrapper)
 {
   return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
 }

 /**
  * EXPANDING counts as loading, so callers also see an expand in progress as a load.
  */
 static boolean isLoading(ContextWrapper contextWrapper)
 {
   PlaylistStatus status = readStatus(contextWrapper);
   return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 /**
  * EXPANDING also counts as saving, because an expand may be followed by a save when
  * EXTRA_SAVE_AFTER_EXPANDING is set.
  */
 static boolean isSaving(ContextWrapper contextWrapper)
 {
   PlaylistStatus status = readStatus(contextWrapper);
   return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

// Service -----------------------------------------------------------------------------------------------------------------------------------------

  private volatile PlaylistLoader fileTask;
  /**
   * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
   * main thread, hence volatile.
   */
  private volatile PlaylistExpander expander;
  /**
   * Set only in onStartCommand, and nothing in this class clears it, so it holds for the rest of
   * this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Radio110938_PlaylistManager()
  {
    super("Radio110938_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here, before any intent reaches onHandleIntent, because every result path sends
    // through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An in-progress save is left running. A load or save that is still going is marked cancelled
    // unless the last status is SAVING.
    if (status != PlaylistStatus.SAVING)
    {
      // If the file task is still running, cancel it.
      if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving()))
        fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
    }

    if (null != expander && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename is checked, so isLoading is true for the whole request.
        setStatus(PlaylistStatus.LOADING);
        String aFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (aFilename == null || "".equals(aFilename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(aFilename, null);
        }
        else
        {
          // Returns null on a stale, missing, unreadable, failed or cancelled load; loadPlaylist
          // has already set the matching status in most of these cases.
          Playlist aPlaylist = loadPlaylist(aFilename, maxAge);
          // We might have been cancelled or loading might've been cancelled, and in either case we
          // don't want to process the playlist we might receive. We aren't guaranteed to receive the
          // cancellation command before finishing the load.
          if (cancelled || (null != fileTask && fileTask.isCancelled()) || (null != expander && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(aFilename, null);
          }
          else if (aPlaylist != null)
          {
            if (aPlaylist != null)
            {
              // Inform anyone interested that the load has ended successfully.
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Cached so a following EXPAND or SAVE intent can act on this playlist.
              lastPlaylist = aPlaylist;
              broadcast.putExtra(EXTRA_FILENAME, aFilename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            // Inform anyone interested that there was a problem.
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is whatever loadPlaylist left, so receivers can tell a stale file from a
            // missing or broken one.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, aFilename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once at the start, so the expansion works from the playlist cached before this
        // intent, even if the cache changes later.
        Playlist aPlaylist = lastPlaylist;
        if (aPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistID = aPlaylist.id;
          int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String aFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then refuses it and reports
          // ERROR_SAVING.
          boolean saveAfterwards = (!("".equals(aFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Playlist newPlaylist;
          // When a cancel arrives before expanding starts, the method returns at once and sends a
          // CANCELLED_EXPANDING error tagged with the cached playlist's id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, aPlaylist.id);
            newPlaylist = null;
            return;
          }
          else
            newPlaylist = expandPlaylist(filesResourceID, titlesResourceID, descriptionsResourceID, trackTypesResourceID);
          // The expander is checked again because a cancel can arrive while expand runs on this
          // thread.
          if (null != expander && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service is told before the broadcast goes out, so receivers reacting to
            // PLAYLIST_EXPANDED find the service already holding the new playlist.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              // Inform anyone interested that the expand has ended successfully.
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = newPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Runs after the broadcast, so PLAYLIST_SAVED, or an ERROR with ERROR_SAVING, follows
            // PLAYLIST_EXPANDED for the same intent.
            if (saveAfterwards)
              savePlaylist(newPlaylist, aFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist aPlaylist = lastPlaylist;
        String aFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Any save failure, including nothing cached, is reported by savePlaylist itself.
        savePlaylist(aPlaylist, aFilename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The service may be restarted with a null intent; an empty action then matches nothing.
    String action = intent == null ? "" : intent.getAction();
    if (ACTION_CANCEL.equals(action))
    {
      // This runs on the main thread while onHandleIntent may still be busy, which is why the
      // flags are volatile and the worker checks them after each long step.
      cancelled = true;
      if (fileTask != null)
        fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by IntentService and later reaches onHandleIntent, which
    // does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs)
  {
    Playlist result = null;
    fileTask = new PlaylistLoader();
    if (fileTask != null)
      try
      {
        // Time is read before the load, so age is measured from when the request started rather
        // than from when the file finished reading.
        long currentTimeMillis = System.currentTimeMillis();
        fileTask.load(this, aFilename);
        // We might have been cancelled.
        if (!fileTask.isCancelled() && !fileTask.isFailed())
        {
          long age = currentTimeMillis - fileTask.timestamp;
          // Example: with a max age of 86400000 and a timestamp 90000000 ms old, age exceeds the
          // limit and the result is STALE; a timestamp in the future gives a negative age, which
          // is also STALE.
          if (aMaxAgeMillisecs > 0 && (age < 0 || age > aMaxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
            result = null;
          }
          else
          {
            // Status is set to FRESH only after getPlaylist returns, and the audio service then
            // receives the playlist.
            result = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        result = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        result = null;
      }
    return result;
  }

  private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
  {
    // Builds on the cached playlist; a null cache or null resources give null, which the caller
    // reports as ERROR_EXPANDING.
    Playlist result = lastPlaylist;
    Resources res = getResources();
    if (res != null && result != null)
    {
      // Stored in the field, not kept local, so onStartCommand and onDestroy can cancel it while
      // expand is running.
      expander = new PlaylistExpander(result.id, result.title);
      if (expander != null)
      {
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        Playlist oldPlaylist = result;
        PlaylistExpander builder = expander;
        // The id and title go to the constructor and these four fields are copied, so the expanded
        // playlist keeps the old playlist's metadata.
        builder.description = oldPlaylist.description;
        builder.imageUrl = oldPlaylist.imageUrl;
        builder.category = oldPlaylist.category;
        builder.homepage = oldPlaylist.homepage;
        result = builder
          .expand(files, titles, descriptions, trackTypes)
          .build();
      }
      else
        result = null;
    }
    else
      result = null;
    return result;
  }

  private void savePlaylist(Playlist aPlaylist, String aFilename)
  {
    boolean saved = false;
    // A null playlist, a null filename and an empty filename all skip the save and end in
    // ERROR_SAVING below.
    if (null != aPlaylist && null != aFilename && !"".equals(aFilename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so a later cancel or onDestroy acts on this save task rather than on
      // an earlier load.
      fileTask = new PlaylistLoader(aPlaylist);
      if (null != fileTask)
      {
        try
        {
          fileTask.save(this, aFilename);
          // Status becomes SAVED before the broadcast, so a receiver that reads the status sees
          // the save as finished.
          setStatus(PlaylistStatus.SAVED);
          saved = true;

          // Inform anyone interested that the playlist has been saved.
          Intent broadcast = new Intent();
          broadcast.setAction(PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, aFilename);
          broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached both when the inputs were rejected and when save threw an IOException.
    if (!saved)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
    }
  }

  private void setStatus(PlaylistStatus value)
  {
    status = value;
    // Written on every change so the static readers see the newest step; commit writes
    // synchronously before returning.
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor)
      {
        editor.putString(SHARED_PREF_KEY_STATUS, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String aFilename, String aPlaylistID)
  {
    // Inform anyone interested that there was a problem.
    Intent broadcast = new Intent();
    broadcast.setAction(ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is taken from the field, so every caller sets the failing status first and then
    // calls this.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (aFilename != null)
      broadcast.putExtra(EXTRA_FILENAME, aFilename);
    if (aPlaylistID != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
    broadcastManager.sendBroadcast(broadcast);
  }
}
