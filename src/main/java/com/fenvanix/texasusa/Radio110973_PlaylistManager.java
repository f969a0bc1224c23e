/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in a static field. An expand takes
 * that stored playlist, builds a fuller one from four string-array resources with
 * Playlist.PlaylistExpander, hands it to AudioService and replaces the stored one. A save writes a
 * playlist back through a new loader. Every step records a PlaylistStatus in shared preferences
 * for the static readers, and a cancel is acted on in onStartCommand by setting flags the worker
 * checks.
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

public class Radio110973_PlaylistManager extends IntentService
{
   
   private LocalBroadcastManager broadcastManager;
   /**
    * Shared across service instances and set here after a fresh load or a successful expand;
    * EXPAND and SAVE read it, so one of those must have stored a playlist first.
    */
   private static Playlist loadedPlaylist;
   
   /**
    * Volatile because onStartCommand and onDestroy read these on the main thread while
    * onHandleIntent writes them on the worker thread; a new loader replaces this one for every
    * load and every save.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set by a CANCEL request and not cleared anywhere in this class, so it stays true for the rest
    * of this instance's life.
    */
   private volatile boolean cancelled;
   /**
    * Last status set by this instance; setStatus mirrors the same value into shared preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Lets receivers build matching action strings, such as the prefix plus
    * broadcast.PLAYLIST_LOADED, when they register filters.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   private static final String ACTION_PREFIX = "com.fenvanix.texasusa.Radio110973.PlaylistManager.";
   
   public Radio110973_PlaylistManager()
   {
      super("Radio110973_PlaylistManager");
   }
   
   /**
    * A max age of 0 turns off the age check in loadPlaylist, so a file is accepted however old its
    * timestamp is. The extra keys use the PlaylistManager prefix, not ACTION_PREFIX.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent playlistIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio110973_PlaylistManager.class);
      playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
      playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return playlistIntent;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Obtained before any intent is handled, since every result and every error is sent through
      // it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // While saving, the loader is left alone so a write in progress is not cancelled when the
      // service is torn down; the expander is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
         {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         // Each branch first sets an in-progress status, so readers of the preferences can see the
         // work while it runs.
         if ((ACTION_PREFIX + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // This local shadows the static field; the static one changes only through
            // setLoadedPlaylist when the load succeeds.
            Playlist loadedPlaylist = null;
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
               
               // Cancellation is tested before the result, so a cancel that arrives during loading
               // reports CANCELLED_LOADING through an ERROR broadcast even if a playlist came
               // back.
               if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (loadedPlaylist == null)
               {
                  // The broadcast carries whatever status loadPlaylist left: STALE for an old
                  // file, NOT_FOUND for a missing one, or still LOADING if the loader failed
                  // without throwing.
                  final Intent playlistNotLoadedIntent = new Intent();
                  playlistNotLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                  playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  playlistNotLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
                  playlistNotLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(playlistNotLoadedIntent);
               }
               else if (loadedPlaylist != null)
               {
                  final Intent playlistLoadedIntent = new Intent();
                  playlistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                  playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast is sent, so a receiver that reacts to it finds the
                  // new playlist through getLoadedPlaylist.
                  setLoadedPlaylist(loadedPlaylist);
                  playlistLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
                  playlistLoadedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  broadcastManager.sendBroadcast(playlistLoadedIntent);
               }
            }
         }
         else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // With no stored playlist, the request ends with ERROR_EXPANDING and an error
            // broadcast that has neither a filename nor an id.
            Playlist playlist = Radio110973_PlaylistManager.getLoadedPlaylist();
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               final String playlistId = playlist.id;
               // The four IDs default to 0 when absent. Each must name a string array, because
               // Resources.getStringArray throws for an ID it cannot resolve.
               final int filesId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int typesId = intent.getIntExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
               // Saving needs the flag and a filename that is not empty. A null filename passes
               // this test, but savePlaylist then rejects it with ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               
               // A cancel received before expansion starts ends the request here, before any
               // expander is created.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  expandedPlaylist = null;
                  return;
               }
               else if (playlist != null)
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     // A new expander for each request, so onStartCommand and onDestroy cancel
                     // only the current one.
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (playlistExpander != null)
                     {
                        /*
                         * Read the tracklist string values from the IDs
                         * provided with the intent:
                         */
                        String[] filenames = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] types = resources.getStringArray(typesId);
                        /*
                         * Copy over the properties of the loaded playlist to
                         * the expander:
                         */
                        playlistExpander.title = playlist.title;
                        // The constructor takes only the id and title, so the remaining metadata
                        // is copied field by field before expand runs.
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        /*
                         * Expand the playlist:
                         */
                        expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, types).build();
                     }
                  }
               }
               
               // As in the LOAD branch, cancellation outranks any result.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist before it replaces the earlier one
                  // in the static field.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null)
                  {
                     final Intent playlistExpandedIntent = new Intent();
                     playlistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setLoadedPlaylist(expandedPlaylist);
                     playlistExpandedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcastManager.sendBroadcast(playlistExpandedIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so the stored status moves on to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  // Reached when getResources returned null or build produced no playlist.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if ((ACTION_PREFIX + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            
            // Saves the stored playlist; with none stored, savePlaylist reports ERROR_SAVING.
            Playlist playlist = Radio110973_PlaylistManager.getLoadedPlaylist();
            final String filename = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
         }
         else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }
   
   /**
    * Loads through a fresh loader kept in playlistStore so a cancel can reach it. Returns the
    * playlist only if it is within maxAgeMillisecs; otherwise it returns null and the status tells
    * why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist loadedPlaylist = null;
      playlistStore = new Playlist.PlaylistLoader();
      
      if (playlistStore != null)
      {
         try
         {
            // The time is taken before loading, so a slow load does not count against the file's
            // age.
            final long systemTime = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled or failed load leaves the status at LOADING and returns null.
            if (!playlistStore.isCancelled() && !playlistStore.isFailed())
            {
               final long timeDiff = systemTime - playlistStore.timestamp;
               
               // With a max age of 86400000 and a timestamp 90000000 ms before now, timeDiff is
               // 90000000, which is over the limit, so the result is STALE. A timestamp in the
               // future gives a negative timeDiff, also STALE unless the max age is 0 or less.
               if (maxAgeMillisecs <= 0L || (timeDiff >= 0L && timeDiff <= maxAgeMillisecs))
               {
                  loadedPlaylist = playlistStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(loadedPlaylist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
                  loadedPlaylist = null;
               }
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // Caught before IOException, of which it is a subclass, so a missing file gets its own
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return loadedPlaylist;
   }
   
   /**
    * Rejects a null playlist and a null or empty filename. Otherwise it writes through a new
    * loader that wraps the playlist, and sends PLAYLIST_SAVED only after save returns without
    * throwing.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Kept in playlistStore; a CANCEL request can mark it cancelled, but onDestroy leaves it
         // alone while the status is SAVING.
         playlistStore = new Playlist.PlaylistLoader(playlist);
         if (playlistStore != null)
         {
            try
            {
               playlistStore.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               
               final Intent playlistSavedIntent = new Intent();
               playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
               playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               playlistSavedIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(playlistSavedIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }
   
   /**
    * Persists the enum name under key STATUS. Because commit writes synchronously, readStatus
    * elsewhere sees the value once this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.fenvanix.texasusa.Radio110973.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefEditor = prefs.edit();
         if (prefEditor != null)
         {
            prefEditor.putString("STATUS", status.name());
            prefEditor.commit();
         }
      }
   }
   
   /**
    * Sends broadcast.ERROR with the current status name; filename and playlist id are added only
    * when non-null, so receivers must allow for either to be missing.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent playlistErrorIntent = new Intent();
      playlistErrorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
      playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistErrorIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         playlistErrorIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         playlistErrorIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(playlistErrorIntent);
   }
   
   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Radio110973_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }
   
   static Playlist getLoadedPlaylist()
   {
      return Radio110973_PlaylistManager.loadedPlaylist;
   }
   
   /**
    * Returns UNKNOWN when no status has ever been stored; it needs only a context, not a running
    * service.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.texasusa.Radio110973.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
    * than after the requests queued ahead of it. The intent still goes to super, which queues it,
    * and onHandleIntent then does nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ((ACTION_PREFIX + "action.CANCEL").equals(action))
         {
            cancelled = true;
            if (playlistStore != null)
            {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
