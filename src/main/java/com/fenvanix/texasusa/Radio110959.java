/*
 * Runs a radio playlist screen that binds to an audio playback service and an audio cache service,
 * and drives playback by sending them intents. The playlist is either built at once from resource
 * arrays or loaded or expanded by Radio110959_PlaylistManager. The manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, a synced service playlist and
 * a refreshed list. Playback state comes back through AudioServiceReceiver broadcasts and a
 * once-a-second progress poll. onStart binds the services and registers the receivers; onStop
 * saves the playlist, unbinds and unregisters, so every service or receiver reference is only
 * valid between the two. The ringtone, notification and alarm actions share permissionRequestCode
 * and pendingTrackIndex across a permission dialog, a system permission request and a settings
 * screen round trip.
 */
package com.fenvanix.texasusa;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into onItemClick for a tap and onCreateItemContextMenu for a long
 * press, and the control buttons route their taps to onClick. Both callbacks receive a playlist
 * position.
 */
public class Radio110959
   extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
   {
   /**
    * Given as the expander path in onCreate and expandPlaylist, so both the immediate build and
    * the background expansion describe the playlist the same way.
    */
   private static final String PLAYLIST_PATH = "Radio110959/radio_playlist_481928_504518_110959";
   /**
    * Used by load, save and expand requests and by the load intent packed into download-and-play,
    * so all of them read and write one saved playlist file.
    */
   private static final String PLAYLIST_FILENAME = "Radio110959_playlist.json";
   private static final long SECS_TO_KEEP_PLAYLIST = 86400;
   /**
    * 86400 seconds times 1000 gives 86,400,000 ms. The product is computed as a long because
    * SECS_TO_KEEP_PLAYLIST is a long. It is the max age passed to loadPlaylist.
    */
   private static final long MILLIS_TO_KEEP_PLAYLIST = SECS_TO_KEEP_PLAYLIST * 1000;
   /**
    * Passed to loadCache once the cache service connects.
    */
   private static final String AUDIO_CACHE_FILENAME = "Radio110959_cache.dat";
   /**
    * Read in onCreate into autoPlayTrackIndex only on a fresh create. A restored activity ignores
    * it, so a rotation does not start the track again.
    */
   private static final String TRACK_INDEX_EXTRA = "AutoPlayTrack";

   /**
    * Codes 1 to 3 travel through requestRingtonePermission, requestPermissions and
    * onRequestPermissionsResult, and each one picks the RingtoneManager type that setTrackAsSound
    * receives.
    */
   private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
   private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
   private static final int REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
   /**
    * Passed to startActivityForResult for the write-settings screen and matched again in
    * onActivityResult.
    */
   private static final int REQ_CHANGE_WRITE_SETTINGS = 50;

   /**
    * IDs for the managed dialogs: onCreateDialog builds them and onPrepareDialog fills them each
    * time showDialog shows them.
    */
   private static final int DLG_TRACK_INFO_ID = 2;
   private static final int DLG_GETTING_TRACK_INFO_ID = 3;

   /**
    * Context menu group IDs pick the action, while the menu item ID carries the playlist position
    * (see onCreateItemContextMenu). Groups 11 to 19 are written as literals in the handler.
    */
   private static final int SET_RINGTONE_GROUP_ID = 1;
   private static final int SET_NOTIFICATION_SOUND_GROUP_ID = 2;
   private static final int SET_ALARM_SOUND_GROUP_ID = 3;
   private static final int SHARE_GROUP_ID = 4;
   private static final int VIEW_TRACK_INFO_PAGE_GROUP_ID = 6;

   /**
    * Shown whenever the service reports position -1 or is not active.
    */
   private static final String ZERO_MINUTES_STRING = "0:00";
   private static final String EMPTY_STRING = "";

   private static boolean readyFlag = true;

   /**
    * Static, so one helper is shared by every instance of this activity; only isParentReachable
    * uses it.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

   // Runtime object fields

   private int toolbarColor;
   /**
    * The last text given to setTrackTitle, kept even when the view is missing, so that
    * onSaveInstanceState can save it. The receivers also compare it with the no_track string.
    */
   private String statusText;

   // Non-persisted state fields

   private Playlist playlist;
   /**
    * -1 means no pending request. Whichever of onServiceConnected or refreshPlaylistView first has
    * both a playlist and a service uses it, then resets it, so the request runs at most once.
    */
   private int autoPlayTrackIndex = -1;
   private StatusListener cacheListener;

   // Service fields

   private LocalBroadcastManager localBroadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioService audioService;
   /**
    * True only between onServiceConnected and onServiceDisconnected or onStop.
    */
   private boolean audioServiceBound = false;
   /**
    * Set as soon as bindService is called, so a second onStart before the connection arrives does
    * not bind again. onStop clears it together with audioServiceBound.
    */
   private boolean bindRequested = false;
   private PlaylistManagerReceiver playlistReceiver;
   private boolean retainingConfig;
   /**
    * Records that the refresh animation was requested before the menu item existed.
    * onCreateOptionsMenu replays it and the bundle carries it across recreation.
    */
   private boolean startProgressWhenReady;

   // Cache service fields

   private AudioCacheService audioCacheService;
   private boolean cacheBound;

   // UI fields

   private int permissionRequestCode = -1;
   /**
    * Playlist position waiting for the permission to be granted; reset together with
    * permissionRequestCode.
    */
   private int pendingTrackIndex = -1;
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * -1 means not looked up yet; onCreate fills it from AppUtils.
    */
   int accentColor = -1;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private Toast toast = null;
   private int themeColor = -536870913;
   private int themeAccentColor = -536870913;
   /**
    * Each blinker tick applies this flag to the time view and then flips it, so the text
    * alternates between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so runnables posted from task callbacks run on the thread that
    * created the activity before they touch dialogs.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;

   // Restored persistent activity state

   private PlayerType streamingMode = PlayerType.STREAM;
   /**
    * True only for a fresh launch that did not come from a notification. It is cleared once a
    * playback decision has been made, so playback starts at most once per launch.
    */
   private boolean autoPlayOnStart;
   /**
    * With these initial values the ringtone, notification and alarm entries are left out of the
    * context menu, and only the share entry is added.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * Chooses between the asynchronous load and the immediate build in onCreate. It also decides
    * whether onStop saves the playlist and whether onRestart checks the manager status. Saved in
    * the bundle.
    */
   private boolean playlistExpandable;
   private boolean shareMenuShown = true;

   // Transient activity state

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
    * onSaveInstanceState saves it so the dialog content is restored after recreation.
    */
   boolean showingTrackInfo;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Volatile because a background task may write it. isNewBadHtml compares a URI against it, and
    * a match makes onPrepareDialog show empty stream info instead of fetching. It is saved under
    * the key "LastBad7Html", which onCreate must read with the same spelling.
    */
   volatile String lastBadHtml;
   /**
    * The info fetch in progress. The progress dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask getTrackInfoTask;
   /**
    * The item whose info is being fetched. It is saved in the bundle, and when it is present
    * onCreate treats the track info dialog as something to show again.
    */
   AudioItem gettingTrackInfo;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
    * playlists.
    */
   private boolean needRefreshAction;
   /**
    * Started when the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private MenuItem refreshItem;
   /**
    * Inflated in onCreateDialog, filled by onPrepareDialog, and read in onSaveInstanceState for
    * the scroll offset.
    */
   private View trackInfoView;

   /**
    * Reconciles the activity's playlist with the one the service already holds, then makes the
    * one-time auto-play decision.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder service)
      {
         // The binder exposes the service through serviceRef, and the checks below are there for a
         // null result.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         audioServiceBound = true;
         // The UI is updated before reconciling, so the title, time and buttons match the service
         // even when no playlist has been loaded yet.
         updatePlaybackUi();
         if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         // If the service holds a non-empty playlist that matches, the activity adopts the
         // service's instance, so the current index and state are shared. An empty or missing one
         // is replaced by the activity's playlist. A non-matching one is left alone.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.matches(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Auto-play may only start when the service is stopped, or paused on another playlist.
            // For example, when the service is paused on this same playlist, canAutoPlay is false,
            // so the paused track is not replaced.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit track index from the intent takes precedence. It is reset whether or not
            // it played, and the return skips the generic first-track start.
            if (autoPlayTrackIndex >= 0)
            {
               if (canAutoPlay)
                  playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               autoPlayOnStart = false;
               return;
            }
            // A fresh launch without an explicit track plays index 0 when allowed; the flag is
            // cleared either way.
            if (autoPlayOnStart)
            {
               if (canAutoPlay)
                  playTrack(0);
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         audioServiceBound = false;
      }
   };

   /**
    * Loads the cache index and then starts CacheSyncTask, which brings each playlist item's cache
    * status in line with the files on disk.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // selectCache is called before loadCache, and both run before the sync task starts, so
         // the task reads a loaded cache.
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.loadCache(AUDIO_CACHE_FILENAME);
         // The activity is set before execute because doInBackground reads every field through it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio110959.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // Clearing the flag lets the next onStart bind again.
         cacheBound = false;
         cacheListener = null;
      }
   };

   // Toggles the elapsed-time text on and off while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // The time view is looked up lazily by setTimeText, so ticks before that lookup do
         // nothing.
         if (timeCurrentView != null)
         {
            if (blinkVisible)
            {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else
            {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it plays. The runnable reposts itself only while
    * isPlaying is true, so a pause or stop ends the loop without an explicit remove.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         // Stops without rescheduling once onDestroy has dropped the service reference.
         if (audioService == null)
         {
            return;
         }

         if (seekBar != null)
         {
            int position = audioService.getPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setTimeText(ZERO_MINUTES_STRING);
            }
            // Reposting goes through the seek bar when one exists; otherwise it goes through the
            // time view below.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(this, 1000L);
            }
            return;
         }

         // Without a seek bar only the elapsed-time text is updated.
         int position = audioService.getPosition();
         if (position != -1)
         {
            setTimeText(TimeFormatter.format(position));
         }
         else
         {
            setTimeText(ZERO_MINUTES_STRING);
         }
         if (audioService.isPlaying())
         {
            timeCurrentView.postDelayed(this, 1000L);
         }
      }
   };

   /**
    * Builds the share text for an item. For example, title "Song", artist "Band", album "Live" and
    * year "1999" give "Song (Band, Live, 1999)". Album and year alone give "Song (Live, 1999)",
    * and year alone gives "Song (1999)". A shareable link gets a space and the URI appended. Without a
    * title the URI is used alone. A null item still gives the listening_to text with an empty
    * argument.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String text = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // non-empty; with none, the bare title is used.
            if (hasArtist || hasAlbum || hasYear)
            {
               String details = title + " (";
               if (hasArtist)
               {
                  details = details + artist;
                  if (hasAlbum)
                  {
                     details = details + ", " + album;
                  }
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (!hasAlbum)
               {
                  if (hasYear)
                  {
                     details = details + year;
                  }
               }
               else
               {
                  details = details + album;
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               title = details + ")";
            }
            text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else
         {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * The code and index are stored first because the dialog callback and
    * onRequestPermissionsResult read them later. Without WRITE_EXTERNAL_STORAGE the user gets a
    * rationale dialog or a direct request. With it, the sound is set at once and the state is
    * reset.
    */
   private void requestRingtonePermission(int requestCode, int trackIndex)
   {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
         PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog is shown only when the platform says so, typically after an
         // earlier denial. OK then asks with the stored code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            "android.permission.WRITE_EXTERNAL_STORAGE"))
         {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // OK and Cancel share this listener (see showPermissionDialog), so the button
                     // is told apart by which.
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(Radio110959.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                              permissionRequestCode);
                           break;
                        }

                        // Any button other than OK, or a cancel, drops the pending request.
                        default:
                        {
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                        }
                     }
                  }
               }, new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
            return;
         }
         // The stored state is kept here because onRequestPermissionsResult uses pendingTrackIndex
         // and then resets it.
         ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // Code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound. Any other
      // code sets nothing, but the state is still reset below.
      switch (requestCode)
      {
         case REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
         {
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }

         case REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
         {
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }

         case REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
         {
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved file if it is no older than maxAgeMillis.
    * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.fenvanix.texasusa.Radio110959.PlaylistManager.action.LOAD", null,
         this, Radio110959_PlaylistManager.class);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * The task fields are cleared at once, so a later cancel of the progress dialog no longer
    * targets the finished task. The dialog changes are posted to the handler.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
   {
      getTrackInfoTask = null;
      gettingTrackInfo = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DLG_GETTING_TRACK_INFO_ID);
               setTrackInfo(item, streamInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DLG_TRACK_INFO_ID);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sets the mode on both the activity's and the service's playlist objects, which may be the
    * same instance. It then stores the mode name under PLAYLIST_MODE, which getShuffleMode reads
    * first.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      // Menu paths pass null, so they change the mode silently; the shuffle indicator passes a
      // message.
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * The service gets the mode through its own setter, and the activity's playlist gets it as a
    * field. The name is stored under REPEAT_MODE. Both playlist receivers reset repeatMode to OFF
    * after a reload.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * StreamInfo.empty() is compared by identity, so only that exact object means there is no
    * metadata. With metadata, an item titled "Station" and a stream title "Song" show "Station", a
    * blank line, then "Song". Artist, album and year are emptied so onPrepareDialog hides those
    * rows.
    */
   private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
   {
      String shoutcastText;
      if (streamInfo != null && streamInfo != StreamInfo.empty())
      {
         String newline = System.getProperty("line.separator");
         trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
            item.title + newline + newline + streamInfo.getSongTitle() : item.title;
         // The stream text has five lines: online or offline status, current and unique listeners,
         // peak listeners, max listeners, and bitrate, joined by the platform line separator.
         shoutcastText = new StringBuilder()
            .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(newline)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(streamInfo.currentListeners),
               Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(streamInfo.peakListeners))).append(newline)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(streamInfo.maxListeners))).append(newline)
            .append(getString(R.string.metadata_bitrate,
               Integer.valueOf(streamInfo.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * OK and Cancel both use listener, which must tell them apart by the which argument.
    * cancelListener covers dismissal by back or by touching outside.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only when playing is true and the service holds this playlist; in every other
    * case Play is shown. Buttons are looked up lazily.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = playing && isPlayingThisPlaylist();
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False when the cache service is not bound or the name is null or empty. Otherwise it checks
    * for the file at the path the cache service gives for that name.
    */
   private boolean cachedFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 &&
         new File(audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * A null URI is never new. While lastBadHtml is null, any non-null URI counts as new.
    */
   private boolean isNewBadHtml(String uri)
   {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Opens the system screen where the user can allow this app to modify system settings.
    * onActivityResult checks canWrite again and, if it is granted, continues with
    * requestRingtonePermission using the stored code and index.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // The data URI names this app's package so the settings screen opens on this
                     // app's entry.
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                     startActivityForResult(intent, REQ_CHANGE_WRITE_SETTINGS);
                     break;
                  }

                  default:
                  {
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            }
         }, new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   // Brings the service's playlist in line with a newly loaded playlist
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Keeps the service on the right track when a playlist is reloaded. If the service has no
      // playlist, the new one is handed over without copying any playback state. The service's
      // playlist object is kept as the shared instance only through the matches checks in the
      // callers.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // If the service holds another instance of the new playlist, its current track is
            // carried over. If it holds a playlist that is not the same list as the new one, it is
            // playing other content. The method then
            // returns and leaves the service untouched.
            if (servicePlaylist != newPlaylist)
            {
               if (!servicePlaylist.matches(newPlaylist))
               {
                  return;
               }
               // Example: if the service's playlist has current index 3 and item 3 is the
               // service's current item, index 3 is carried over. If not, the current item is
               // searched in the new playlist, first as an item and then by URI.
               int trackIndex = servicePlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                  audioService.getCurrentItem()))
               {
                  // Try to get the same track that was playing in the service
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null)
                  {
                     trackIndex = newPlaylist.indexOf(currentTrack);
                     if (trackIndex == -1)
                     {
                        trackIndex = newPlaylist.indexOf(currentTrack.uri);
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }
               // If the search found nothing (-1), the new playlist keeps whatever current index
               // it already had.
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            // Runs both when the service held this very instance and when it held a matching copy,
            // so the new playlist reports the service's real playback state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Also reached when the service had no playlist at all.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * A single Toast is reused and its text replaced, so quick successive messages update one toast
    * instead of queueing several.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void applyToolbarColor(int color)
   {
      // -1 means that the foreground color is taken from the toolbar theme attribute. If that
      // attribute resolves to 0, themeColor keeps its previous value.
      if (color == -1)
      {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeResId));
            themeColor = color;
         }
      }
      else
      {
         themeColor = color;
      }
      // The accent color defaults to the main color and is replaced by the theme's secondary color
      // when the toolbar theme resolves.
      themeAccentColor = themeColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeResId),
            themeColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
      {
         trackTitle.setTextColor(themeColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null)
      {
         timeCurrent.setTextColor(themeColor);
      }
      ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null)
      {
         stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and telephony when the sound is a ringtone. Each failure shows its own toast and
    * stops. On success SetRingtoneService receives the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setTrackAsSound(int trackIndex, int soundType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex))
            {
               item = playlist.getItem(trackIndex);
            }
            else
            {
               item = null;
            }
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }
               // A ringtone needs a phone radio, so a device without one is refused here;
               // notification and alarm sounds are not checked.
               if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                     .show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
               intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE",
                  soundType);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
         getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The view is cached after the first lookup; onStop does not clear this one.
    */
   private void setTimeText(String text)
   {
      if (timeCurrentView == null)
      {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   /**
    * The current index is set first, so the playlist given to the service already points at the
    * chosen track. Nothing is sent unless the adapter has an item at that position and the service
    * reference exists.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null &&
         audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
         intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing the cached view makes updatePlaybackUi, which sets the title only when this
         // reference is null, fetch the new now-playing text.
         trackTitleView = null;
         // When not bound yet, the same play intent is used to bind; onServiceConnected then
         // updates the UI instead of the call below.
         if (!audioServiceBound)
         {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   private void setTrackTitle(String text)
   {
      // The text is stored even when the view is missing, so it can be saved in the bundle.
      statusText = text;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   private String getSoundTypeName(int soundType)
   {
      int resId;
      switch (soundType)
      {
         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }

         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }

         // Only the three RingtoneManager types are passed from this class; anything else throws.
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      return getString(resId);
   }

   /**
    * Returns "radio_event".
    */
   private static String buildEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds a playlist that only carries the path, modes and owner class, and hands it to the
    * manager through its static setter. The intent then sends the resource array IDs, and the
    * manager expands, saves and broadcasts PLAYLIST_EXPANDED. The refresh animation runs until
    * that broadcast or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.fenvanix.texasusa.Radio110959.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio110959_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = PLAYLIST_PATH;
      expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      // setLoadedPlaylist is called before startService, so the playlist is in place when the
      // manager handles the intent.
      Radio110959_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio110959_track_files);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio110959_track_titles);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio110959_track_descriptions);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio110959_track_types);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
    * stored by savePlaybackState. It ends with the same one-time auto-play decision as
    * onServiceConnected, because either of the two can run first.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_radio110959));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      // listIndex defaults to 0, so a first run starts at the top of the list.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrackIndex >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or (paused and on another
            // playlist).
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else
         {
            // With no auto-play pending, the method returns here and leaves the flag untouched.
            if (!autoPlayOnStart)
            {
               return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            {
               playTrack(0);
            }
         }
         autoPlayOnStart = false;
      }
   }

   /**
    * A named preferences file, so any code that opens the same name sees these shuffle and repeat
    * values.
    */
   private SharedPreferences getAudioPreferences()
   {
      return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored preference wins; without one the activity's playlist mode, then the service's,
    * then SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      SharedPreferences preferences = getAudioPreferences();
      String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode shuffleMode = storedMode != null ?
         Playlist.ShuffleMode.valueOf(storedMode) : null;
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, or 0 when there is none, plus the playback state name and
    * current index of the playlist. Nothing is written before the layout manager exists. It runs
    * on every pause and before a refresh.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION)
         {
            firstVisible = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null)
               {
                  // Written only when a playlist exists; listIndex is written regardless.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds a matching playlist, whether it is playing, paused or
    * stopped. Most UI updates and every AudioServiceReceiver broadcast depend on it.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Makes the time text visible again after stopping, so a stop halfway through a blink does not
    * leave the time hidden.
    */
   private void stopBlinking()
   {
      if (blinker != null && timeCurrentView != null)
      {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Before API 23 this permission is granted at install, so the method returns true there.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
         Context.TELEPHONY_SERVICE);
      // A missing telephony service counts as telephony present; only PHONE_TYPE_NONE means no
      // phone radio.
      return telephonyManager == null ||
         telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action view when the menu item exists. Otherwise it only records the
    * request, and onCreateOptionsMenu calls this again once the item has been found.
    */
   private void startRefreshAnimation()
   {
      boolean pending;
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }
      else
      {
         // The refresh item is not ready yet, start the animation once it is
         pending = true;
      }
      startProgressWhenReady = pending;
   }

   /**
    * Resets both the seek bar and the time text, looking the seek bar up again because onStop
    * clears it.
    */
   private void resetProgress()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setTimeText(ZERO_MINUTES_STRING);
   }

   /**
    * Also clears the pending flag, so a menu created later does not start the animation again.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Does nothing unless the service holds this playlist. When the service is active it sets the
    * title (only when the view reference was cleared), shows the time, and restarts the progress
    * poll while playing.
    */
   private void updatePlaybackUi()
   {
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.isActive())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : ZERO_MINUTES_STRING);
            if (audioService.isPlaying() && timeCurrentView != null)
            {
               // Removing the callback before posting keeps one poll loop even when this method
               // runs several times in a row.
               timeCurrentView.removeCallbacks(progressUpdater);
               timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setTimeText(ZERO_MINUTES_STRING);
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Hands the current playlist to the manager through its static setter and asks it to write
    * PLAYLIST_FILENAME. The manager answers with PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.fenvanix.texasusa.Radio110959.PlaylistManager.action.SAVE", null,
         this, Radio110959_PlaylistManager.class);
      intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Radio110959_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Only the write-settings result is handled here; every result is still passed to super
    * afterwards.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      if (requestCode == REQ_CHANGE_WRITE_SETTINGS)
      {
         boolean granted = canWriteSettings();
         if (granted)
         {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1)
            {
               // The user granted WRITE_SETTINGS permission
               requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            // The user did not grant WRITE_SETTINGS permission
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play gives the activity's playlist to the service and starts its current index, or 0 without
    * a playlist. Pause and stop are sent as service intents. Prev and next command the service
    * when it holds this playlist; otherwise they move the local cursor and redraw the list.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      int viewId = view.getId();

      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null,
               Radio110959.this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ?
               playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            startService(intent);
            buildEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null,
               Radio110959.this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null,
               Radio110959.this, audioService.getClass());
            startService(intent);
         }
      }
      else if (viewId == R.id.prev)
      {
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
               Radio110959.this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // Without the service on this playlist only the highlighted track changes; nothing
            // starts playing.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null,
               Radio110959.this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL counts as on, so one tap always flips to the other state
         // and shows the matching toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // A missing playlist or mode counts as OFF. Each tap moves one step through the cycle:
         // OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeatMode)
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                  R.string.repeating_current_song));
               break;
            }

            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                  R.string.repeating_all_songs));
               break;
            }

            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(
                  R.string.repeat_is_off));
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // The item ID is the playlist position that onCreateItemContextMenu put there, not a
      // resource ID.
      int itemPosition = menuItem.getItemId();
      if (itemPosition == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Only shows the progress dialog; onPrepareDialog starts the actual fetch from
      // gettingTrackInfo.
      if (groupId == VIEW_TRACK_INFO_PAGE_GROUP_ID)
      {
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null)
            {
               item.type.isLiveStream();
               gettingTrackInfo = item;
               showDialog(DLG_GETTING_TRACK_INFO_ID);
            }
         }
         return true;
      }

      switch (groupId)
      {
         case SET_RINGTONE_GROUP_ID:
         {
            // With the flag off, control falls to the break and the final return true, so the tap
            // is consumed without action.
            if (ringtoneAllowed)
            {
               // On API 23 and above the app must first be allowed to write system settings;
               // otherwise the settings screen opens, and the storage step follows from
               // onActivityResult.
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemPosition);
                  return true;
               }
               requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemPosition);
               return true;
            }
            break;
         }

         case SET_NOTIFICATION_SOUND_GROUP_ID:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                     itemPosition);
                  return true;
               }
               requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                  itemPosition);
               return true;
            }
            break;
         }

         case SET_ALARM_SOUND_GROUP_ID:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemPosition);
                  return true;
               }
               requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                  itemPosition);
               return true;
            }
            break;
         }

         case SHARE_GROUP_ID:
         {
            if (shareAllowed)
            {
               Intent sharingIntent = null;
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(itemPosition);
                  if (item != null)
                  {
                     String message = buildNowPlayingText(item);
                     // When the text comes back empty, the app name is shared in the listening_to
                     // text instead.
                     if (message.length() == 0)
                     {
                        message = getString(R.string.listening_to,
                           AppUtils.getAppName(this, accentColor));
                     }
                     sharingIntent = new Intent(Intent.ACTION_SEND);
                     sharingIntent.setType("text/plain");
                     sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (sharingIntent != null)
               {
                  startActivity(sharingIntent);
                  return true;
               }
            }
            break;
         }

         // Download the track and play it once it is cached
         case 11:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemPosition);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // Two separate request codes are used, because PendingIntents that differ only
                  // in their extras would otherwise count as the same intent and replace each
                  // other.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                     null, this, AudioService.class);
                  playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemPosition);
                  playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                  if (currentPlaylist != null)
                  {
                     playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                  }
                  playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio110959_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                  }
                  // The play intent carries the playlist ID, the manager prefix, an optional title
                  // and a PendingIntent that loads the saved playlist file. The play intent is
                  // then handed to the cache download as its autoplay intent.
                  Intent loadIntent = Radio110959_PlaylistManager.createLoadIntent(this,
                     PLAYLIST_FILENAME);
                  playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                     playIntent, 0);
                  if (playPendingIntent != null)
                  {
                     // A bound cache service gets a direct call. Otherwise a DOWNLOAD intent with
                     // the same URI and autoplay intent goes to a started cache service.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(item.uri, false, true, playPendingIntent);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent(
                           "com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                           playPendingIntent);
                        startService(downloadIntent);
                     }
                     buildEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                     Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;
         }

         // Download the track
         case 12:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemPosition);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream())
               {
                  // Queues the download without autoplay, either directly or through a DOWNLOAD
                  // intent with AUTOPLAY false.
                  if (audioCacheService != null)
                  {
                     audioCacheService.enqueueDownload(item.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent(
                     "com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            break;
         }

         // Cancel the track's download
         case 13:
         {
            // Cancelling works only while the cache service is bound; there is no intent fallback.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem item = playlist.getItem(itemPosition);
               if (item != null)
               {
                  audioCacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            break;
         }

         // Play the track
         case 14:
         case 15:
         {
            playTrack(itemPosition);
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
         }

         // Pause the track
         case 16:
         {
            // Pause and stop apply only when the service holds this playlist and this row is its
            // current track.
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
               return true;
            }
            break;
         }

         // Stop the track
         case 17:
         {
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
               return true;
            }
            break;
         }

         // Reset the track
         case 18:
         {
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               // For the current track of the playing playlist, the player position is reset as
               // well as the cached progress. For any other row only the cached progress is set to
               // 0, which needs the cache service.
               if (playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemPosition))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.resetPosition();
                  if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                  changed = true;
               }
               // The list is redrawn so the row shows its progress cleared.
               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         }

         // Delete the cached track
         case 19:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(itemPosition);
               if (item != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(item.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent(
                     "com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            break;
         }

         default:
         {
            return super.onContextItemSelected(menuItem);
         }
      }
      // Handled groups whose checks failed still end here, so the menu tap counts as consumed.
      return true;
   }

   /**
    * Called by the adapter on a long press. Each entry is added with the position as its item ID,
    * which onContextItemSelected reads back. Nothing is added for an invalid position.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
   {
      if (playlist != null && playlist.isValidIndex(itemPosition))
      {
         AudioItem item = playlist.getItem(itemPosition);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            // The track info entry is added only when there is an item to describe.
            menu.add(VIEW_TRACK_INFO_PAGE_GROUP_ID, itemPosition, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
         if (ringtoneAllowed && hasTelephony())
         {
            menu.add(SET_RINGTONE_GROUP_ID, itemPosition, 0,
               R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed)
         {
            menu.add(SET_NOTIFICATION_SOUND_GROUP_ID, itemPosition, 0,
               R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed)
         {
            menu.add(SET_ALARM_SOUND_GROUP_ID, itemPosition, 0,
               R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed)
         {
            menu.add(SHARE_GROUP_ID, itemPosition, 0,
               R.string.audio_context_menu_share);
         }
         // Download entries are offered only for downloadable items that are not live streams, the
         // same test the handlers repeat.
         if (item != null && item.isDownloadable() && !item.type.isLiveStream())
         {
            menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio110959_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Inflates the controls and wires the buttons and list, then restores saved state and picks up
    * an auto-play request. Next it loads, builds or waits for the playlist, and last it sets the
    * volume stream, ads, rotation and colors. The order matters: the restore must set isRestored
    * before the intent extras and autoPlayOnStart are read.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the activity's title and UI components
      Bundle bundle = savedInstanceState;
      boolean isRestored = false;

      setToolbarTitle(R.string.Radio110959_activity_title);

      // The ViewStub is replaced by the radio controls layout before the buttons are looked up, so
      // the findViewById calls below can find them.
      ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
      if (placeholder != null)
      {
         placeholder.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated layout keeps its own root ID.
         placeholder.setInflatedId(View.NO_ID);
         View contents = placeholder.inflate();
         if (contents == null)
         {
            placeholder.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
      {
         stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // The layout is expected to contain the recycler; later code calls recyclerView.getAdapter
      // without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1)
      {
         accentColor = AppUtils.getAccentColor(this);
      }

      // Restore the activity/playlist state.

      boolean showTrackInfoOnResume = false;
      if (bundle != null)
      {
         // Restore the activity state and playlist state from the bundle
         isRestored = true;
         showTrackInfoOnResume = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showTrackInfoOnResume;
         lastBadHtml = bundle.getString("LastBad7Html");
         gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
         // An info fetch that was in progress also counts as track info to show again.
         showTrackInfoOnResume |= (gettingTrackInfo != null);
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null)
      {
         // A restored activity ignores the intent's track index, and a missing extra gives -1.
         autoPlayTrackIndex = !isRestored ? intent.getIntExtra(TRACK_INDEX_EXTRA, -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Load the playlist.
      autoPlayOnStart = !isRestored && !fromNotification;
      // When the manager is idle, an expandable playlist is loaded from the saved file and a fixed
      // one is built at once. When it is busy, the activity waits for its broadcast.
      if (!Radio110959_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio110959_track_types,
            R.array.Radio110959_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A fresh create passes 86,400,000 ms; a restore with track info to show passes 0.
            long maxTime = showTrackInfoOnResume ? 0 :
               MILLIS_TO_KEEP_PLAYLIST;
            loadPlaylist(maxTime);
         }
         else
         {
            // Build the playlist immediately from the resource arrays
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = PLAYLIST_PATH;
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
               R.array.Radio110959_track_files, R.array.Radio110959_track_titles,
               R.array.Radio110959_track_descriptions, R.array.Radio110959_track_types);
            resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();

            // Now refresh the playlist
            refreshPlaylistView();
         }
      }
      else
      {
         // The playlist is asynchronously loading/expanding. It is picked up when the
         // PlaylistManager responds.
         if (bundle == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio110959_track_types,
               R.array.Radio110959_track_files);
            // Only a fresh create computes these; a restored activity already got them from the
            // bundle.
            needRefreshAction = playlistExpandable;
         }

         if (Radio110959_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Makes the hardware volume keys control the music stream while this screen is showing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
         .getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      applyToolbarColor(-1);
   }

   /**
    * Managed dialogs are created once and reused until removeDialog. The track info view is kept
    * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         case DLG_TRACK_INFO_ID:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                  trackInfoView).setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                     // Clearing the flag on OK or cancel keeps a dismissed dialog from being
                     // restored after recreation.
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }

         case DLG_GETTING_TRACK_INFO_ID:
         {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // removeDialog drops the cached dialog, so the next showDialog builds a new
                  // progress dialog.
                  if (getTrackInfoTask != null)
                  {
                     getTrackInfoTask.cancel(true);
                     getTrackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(DLG_GETTING_TRACK_INFO_ID);
                  }
               }
            });
            dialog = progress;
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * The share item becomes an always-visible action when shareMenuShown is set. The refresh item
    * is kept only when needRefreshAction is set, and a pending animation is started now that the
    * item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuShown)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         // The playlist does not support refreshing, so hide the Refresh button
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * The info task is cancelled and the references dropped; with audioService null,
    * progressUpdater stops at its null check.
    */
   @Override
   protected void onDestroy()
   {
      if (getTrackInfoTask != null)
      {
         getTrackInfoTask.cancel(true);
         getTrackInfoTask = null;
      }

      gettingTrackInfo = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      // Manage this MenuItem
      int itemId = menuItem.getItemId();

      // Items handled here return true; shuffle items, unknown IDs and repeat items without a
      // playlist are also passed to super.
      boolean relayToSuper = false;
      switch (itemId)
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }

         case R.id.refresh:
         {
            // The list position and playback state are saved before the playlist is replaced by
            // the expansion.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            relayToSuper = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            relayToSuper = true;
            break;
         }

         case R.id.repeat_mode_single:
         {
            // Without a playlist nothing is changed here, and the item goes to super.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               relayToSuper = true;
            }
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               relayToSuper = true;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               relayToSuper = true;
            }
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  Radio110959.this, audioService.getClass());
               startService(intent);
            }
            break;
         }

         case R.id.share:
         {
            // Share the Now Playing text
            String message = "";
            // The service's title is preferred unless it is the no_track placeholder, and a shareable
            // stream adds its URI after a space. Otherwise the playlist's current item is used,
            // and as a last resort the app label.
            if (audioService != null && audioService.isActive())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(
                  getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, title);
               }

               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.hasLink())
               {
                  if (message.length() > 0)
                  {
                     message += " ";
                  }
                  message += item.uri;
               }

            }
            else if (playlist != null)
            {
               if (playlist.getCurrentIndex() != -1)
               {
                  message = buildNowPlayingText(playlist.getCurrentItem());
               }
            }

            if (message.length() == 0)
            {
               message = getString(R.string.listening_to, AppUtils.getAppName(this,
                  accentColor));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sharingIntent);
            break;
         }

         default:
         {
            relayToSuper = true;
         }
      }

      if (!relayToSuper)
      {
         return true;
      }

      if (super.onOptionsItemSelected(menuItem))
      {
         return true;
      }

      return false;
   }

   /**
    * State is saved on every pause, so refreshPlaylistView can restore the list position later.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackState();

      retainingConfig = false;
   }

   /**
    * Negative positions, such as a row no longer bound to data, are ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      // Play the selected item
      if (position < 0)
      {
         return;
      }
      playTrack(position);

      buildEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Runs every time showDialog shows a dialog. For track info it fills the fields; for the
    * progress dialog it starts the matching info task.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DLG_TRACK_INFO_ID:
         {
            // Each row below (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty or missing title is replaced by the track_has_no_title string.
                  String titleTextStr = trackInfoTitle != null && trackInfoTitle.length() > 0
                     ? trackInfoTitle : getString(R.string.track_has_no_title);
                  textView.setText(titleTextStr);
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View divider = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(
                  R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               divider = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(
                  R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               divider = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(
                  R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               divider = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(
                  R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (divider != null)
                  {
                     divider.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               View descHeader = trackInfoView.findViewById(R.id.description_heading);
               View descDivider = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(
                  R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (descHeader != null)
                  {
                     descHeader.setVisibility(View.VISIBLE);
                  }
                  if (descDivider != null)
                  {
                     descDivider.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     final ScrollView scroll = (ScrollView)trackInfoView.findViewById(
                        R.id.scrollview);
                     if (scroll != null)
                     {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be clamped to the old content height.
                        scroll.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // No description provided, hide the TextView to save room
                  if (descHeader != null)
                  {
                     descHeader.setVisibility(View.GONE);
                  }
                  if (descDivider != null)
                  {
                     descDivider.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case DLG_GETTING_TRACK_INFO_ID:
         {
            // A live stream gets a stream metadata request unless its URI matches lastBadHtml, in
            // which case empty stream info is shown. Other items use an asset or remote tag
            // reader.
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // Getting the current stream metadata is an async task, so the progress
                  // dialog stays up while we wait.
                  if (isNewBadHtml(item.uri))
                  {
                     gettingTrackInfo = item;
                     StreamInfoTask.ResultListener listener = new Radio110959$15(this, item);
                     StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                     getTrackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
                  else
                  {
                     // Shows the dialog right away with the item's own title and description and
                     // no stream section.
                     showTrackInfo(item, StreamInfo.empty());
                  }
               }
               else
               {
                  gettingTrackInfo = item;
                  // The callback clears the task state and closes the progress dialog before it
                  // shows the info dialog. A missing title falls back to the item's title; album,
                  // artist and year are taken as they come.
                  TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                  {
                     @Override
                     public void onTrackInfo(String title, String album, String artist, String year)
                     {
                        getTrackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DLG_GETTING_TRACK_INFO_ID);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DLG_TRACK_INFO_ID);
                     }
                  };
                  if (item.isAsset())
                  {
                     // Get info about a track in the local assets
                     AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                     getTrackInfoTask = assetInfoTask;
                     try
                     {
                        String source = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source :
                           source;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch (IOException ioe)
                     {
                        ioe.printStackTrace();
                        // If the asset cannot be opened, the dialog shows the item's own title and
                        // description without tag data.
                        getTrackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 removeDialog(DLG_GETTING_TRACK_INFO_ID);
                                 setTrackInfo(item, null);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DLG_TRACK_INFO_ID);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     // Any item that is neither a live stream nor an asset is read from its URI by
                     // a remote task.
                     RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                     getTrackInfoTask = remoteInfoTask;
                     remoteInfoTask.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               // gettingTrackInfo is null, remove the progress dialog with a toast
               if (handler != null)
               {
                  handler.post(new Radio110959$18(this));
               }
            }
            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults)
   {
      // A grant sets the sound for pendingTrackIndex; a denial or an empty result does nothing.
      // The state is reset afterwards for every code, including codes passed to super.
      switch (requestCode)
      {
         case REQ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] ==
               PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] ==
               PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case REQ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] ==
               PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      // Regardless, reset the permission request state
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * After the activity was stopped, an expandable playlist is refreshed: expanded again when the
    * manager's status is EXPANDED, loaded with a one-day max age when it is SAVED. Any other
    * status changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // If the playlist is expandable, check its status: expand it again if it was
      // expanded, or load it if it was saved.
      if (playlistExpandable)
      {
         AdManager.refreshAds();
         PlaylistStatus status = Radio110959_PlaylistManager.getStatus(
            this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(MILLIS_TO_KEEP_PLAYLIST);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that a configuration change is retaining state; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      // Save the Activity's transient state

      if (gettingTrackInfo != null)
      {
         bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }

      // Saved under the same misspelled key that onCreate reads.
      bundle.putString("LastBad7Html", lastBadHtml);

      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog is showing; otherwise no offset is saved
      // and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if (scroll != null)
         {
            trackInfoScrollY = scroll.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);

      // Save the state of the Refresh MenuItem

      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

      bundle.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service, unless bound or already requested, and the cache service, then
    * registers the three local receivers. Each receiver is registered only when its field is null;
    * onStop unregisters it and sets the field back to null. updatePlaybackUi does nothing until
    * the service connects.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Re-read on every start, so a preference changed elsewhere applies when the user returns.
      streamingMode = PodcastPreferences.getPlayerType(this);

      if (!audioServiceBound && !bindRequested)
      {
         bindRequested = true;
         final Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null,
            Radio110959.this, AudioService.class);
         intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on each start it is not bound; onStop unbinds it.
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
            Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter(
            "com.fenvanix.texasusa.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter(
            "com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter(
            "com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction(
            "com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction(
            "com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction(
            "com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction(
            "com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
         }
      }

      updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
    * the sync task, unbinds both services and unregisters the receivers. It then drops view
    * references, stops the progress poll and blinking, and stops the refresh animation.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Radio110959_PlaylistManager
         .isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Stop any background tasks
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // unbindService is called only after a connection arrived; bindRequested is reset as well so
      // the next onStart binds again.
      if (audioServiceBound)
      {
         unbindService(audioServiceConnection);
         audioServiceBound = false;
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropping these references makes the next update look the views up again; for the title
      // this also forces updatePlaybackUi to refresh it.
      trackTitleView = null;
      seekBar = null;

      if (timeCurrentView != null)
      {
         timeCurrentView.removeCallbacks(progressUpdater);
      }
      stopBlinking();
      stopRefreshAnimation();
   }

   /**
    * A vibrant color of -1 leaves the controls background unchanged; the muted color goes to
    * applyToolbarColor, where -1 selects the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int darkVibrantColor, int darkMutedColor)
   {
      // Tint the background of the button widgets with the Toolbar's background color

      if (darkVibrantColor != -1)
      {
         toolbarColor = darkVibrantColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(darkMutedColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the playlist the manager loaded, with
    * repeat reset to OFF and the current shuffle mode. They sync the service and refresh the list.
    * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action))
         {
            // Computed before playlist is replaced, so it compares the service with the previously
            // shown playlist. It is true when the service has no playlist or holds that one.
            boolean reloadingSame = audioService != null && (
               audioService.getPlaylist() == null || audioService.getPlaylist()
                  .matches(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Radio110959_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               // Repeat is reset to OFF on each reload; shuffle is taken from getShuffleMode,
               // which prefers the stored preference.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               // A loaded playlist is written back to the saved file right away.
               savePlaylist();

               // When the service was on the old version of this playlist, or on none, it is
               // handed the new instance even when syncServicePlaylist returned early.
               if (reloadingSame)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // Once the UI is updated, a paused service on this playlist restarts the blinking
               // time, which onStop had stopped.
               updatePlaybackUi();
               if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
         {
            expandPlaylist();
         }
         else if ("com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            boolean reloadingSame = audioService != null && (
               audioService.getPlaylist() == null || audioService.getPlaylist()
                  .matches(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Radio110959_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();

               if (reloadingSame)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Stops the animation even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action))
         {
         }
         else if ("com.fenvanix.texasusa.Radio110959.PlaylistManager.broadcast.ERROR"
            .equals(action))
         {
            String statusStr = intent.getStringExtra(
               "com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
            if (statusStr != null)
            {
               // The status string must be a PlaylistStatus constant name; only ERROR_EXPANDING
               // leads to any action.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }

                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles state, position, now-playing text and error broadcasts from the audio service. Every
    * broadcast is ignored unless the service holds this playlist, so another playlist's playback
    * does not change this screen.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
         {
            String stateStr = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
            intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
            // The STATE extra must be a PlaybackState constant name for valueOf.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
               stateStr);
            switch (state)
            {
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setTimeText(ZERO_MINUTES_STRING);
                  break;
               }

               case Stopped:
               {
                  // A stop resets progress, shows Play and stops blinking. The title is blanked
                  // unless it already shows the no_track text.
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // Only clear the status text if it is not the "no track" text
                  if (statusText != null && !statusText.equals(
                     getString(R.string.no_track)))
                  {
                     setTrackTitle(EMPTY_STRING);
                  }
                  break;
               }

               // Playing refreshes the whole playback UI, which also restarts the progress poll.
               case Playing:
               {
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }

               // A pause shows Play and starts the blinking time.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
            }

            // Redrawn after every state change so the rows show the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing SEEK_POSITION extra gives 0, shown as the time 0:00.
               int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

            // Example: an empty text becomes no_track. A non-empty text while the service is
            // stopped and the title is not no_track becomes an empty title instead.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null &&
               audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
               statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               text = EMPTY_STRING;
            }
            setTrackTitle(text);
         }
         else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
         {
            String errorMsg = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
            if (errorMsg != null)
            {
               // The error message replaces the title; a missing message leaves the title as it
               // is.
               setTrackTitle(errorMsg);
            }
         }
      }
   }

   /**
    * Reconciles the cache service's record for each playlist item with the files on disk in the
    * background. With a service bound it also mirrors the player state onto the current item,
    * queues QUEUED items when cellular use is allowed, and stops stale PLAYING or STREAMING
    * states. The result tells onPostExecute whether to redraw.
    */
   final class CacheSyncTask
      extends AsyncTask
   {
      /**
       * Set by the cache connection before execute; every read goes through this field.
       */
      Radio110959 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         // Without a playlist or a bound cache service, nothing is checked and false is returned.
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            // Storage availability and cellular permission are read once for the whole pass.
            boolean storageAvailable = NetworkState.isExternalStorageAvailable();
            boolean cellularAllowed = NetworkState.isCellularAllowed();

            if (activity.audioService != null)
            {
               // Without a current item from this playlist, compare against an empty item
               boolean isPlayingThisPlaylist = activity.playlist.matches(
                  activity.audioService.getPlaylist());
               AudioItem currentItem = isPlayingThisPlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

               final int size = activity.playlist.size();
               // isCancelled is checked on every item, so onStop's cancel ends the loop early.
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }

                  String uri = item.uri;
                  // Decides below whether this row should mirror the player state or lose a stale
                  // PLAYING or STREAMING state.
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     // An entry still marked as downloading stays as it is only when the storage is
                     // available and its file exists. In every other case it is marked not downloaded.
                     if (cacheItem.downloaded)
                     {
                        // With the downloaded flag set, the flag is cleared when storage is
                        // unavailable or the file is missing. For example, storage available but
                        // the file deleted clears it and marks the pass as changed.
                        if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                        {
                           activity.audioCacheService.setItemDownloaded(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                        {
                           activity.audioCacheService.setItemDownloaded(uri, true);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }

                     CacheItem.CacheState itemStatus = cacheItem.state;
                     // QUEUED items are queued again only when cellular use is allowed and the
                     // item is downloadable and not a live stream.
                     if (cellularAllowed && itemStatus == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.audioCacheService.enqueueDownload(item.uri);
                        }
                     }
                     else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                        itemStatus == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist ||
                        !isCurrentItem))
                     {
                        // Any row still marked PLAYING or STREAMING that is not the current item
                        // of this playlist is set to STOPPED.
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Mirror the player's state on the item currently playing in the AudioService
                  if (isPlayingThisPlaylist && isCurrentItem)
                  {
                     CacheItem.CacheState cacheState;
                     // Playing and streaming gives STREAMING, playing without streaming gives
                     // PLAYING, and paused gives PAUSED; any other state skips the item through
                     // continue.
                     if (activity.audioService.isPlaying())
                     {
                        cacheState = activity.audioService.isStreaming() ?
                           CacheItem.CacheState.STREAMING :
                           CacheItem.CacheState.PLAYING;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        cacheState = CacheItem.CacheState.PAUSED;
                     }
                     else
                     {
                        // The audio player is idle, don't change the item's state
                        continue;
                     }

                     activity.audioCacheService.setItemStatus(uri, cacheState);
                     changed = true;
                  }
               }
            }
            else
            {
               // Without the audio service only the downloaded flags are reconciled with the
               // files; no playback state is touched.
               final int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }

                  String uri = item.uri;
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     // A set flag with the file present is skipped; otherwise it is cleared.
                     if (cacheItem.downloaded)
                     {
                        if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                        {
                           continue;
                        }
                        activity.audioCacheService.setItemDownloaded(uri, false);
                     }
                     else
                     {
                        // Items neither flagged nor in DOWNLOADED state are skipped without
                        // counting as a change.
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                           continue;
                        }
                        if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                        {
                           activity.audioCacheService.setItemDownloaded(uri, true);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     changed = true;
                  }
               }
            }
         }

         // The result is boxed because the task type is raw and doInBackground returns Object.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // The list is redrawn only when the task was not cancelled, something changed and the
         // list still exists.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            // At least one CacheItem's status was updated, refresh the list
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
