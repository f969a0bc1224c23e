/*
 * Runs one radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * bound to AudioService for playback and to AudioCacheService for downloads. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Radio110971_PlaylistManager. That service hands its result back through a shared static playlist
 * and a local broadcast, and PlaylistManagerReceiver adopts it, syncs it into the audio service
 * and rebinds the list. AudioServiceReceiver turns playback broadcasts into button, time and title
 * updates, but only while the service is playing a playlist that matches this one. Service
 * bindings and receivers are set up in onStart and released in onStop, and CacheSyncTask
 * reconciles cache entries each time the cache service connects. Long-pressing a row opens a
 * context menu for track info, sharing, setting a sound behind permission prompts, and managing
 * downloads.
 */
package com.fenvanix.texasusa;

import android.Manifest;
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

import com.fenvanix.texasusa.AudioService.PlaybackState;
import com.fenvanix.texasusa.CacheItem.CacheState;
import com.fenvanix.texasusa.Playlist.AdvanceReason;
import com.fenvanix.texasusa.Playlist.PlaylistExpander;
import com.fenvanix.texasusa.Playlist.PlaylistLoadMode;
import com.fenvanix.texasusa.Playlist.RepeatMode;
import com.fenvanix.texasusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * The activity is its own listener three ways: it handles clicks on the control buttons, and it is
 * passed three times to PlaylistAdapter in setupPlaylistView, as item-click listener, context-menu
 * listener and context.
 */
public class Radio110971 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * These four flags decide which context-menu groups onCreateItemContextMenu adds: ringtone is
   * group 1, notification group 2, alarm group 3 and share group 4. onContextItemSelected checks
   * the same flag again before acting on a group. The ringtone entry also requires
   * isPhoneDevice().
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the toolbar share action is pinned with an icon or
   * removed from the menu.
   */
  private boolean shareVisible = true;

  /**
   * Holds the toolbar swatch colour from onToolbarSwatchReady and is applied as the background of
   * the music_controls view.
   */
  private int toolbarColor;
  /**
   * Overwritten in onStart from PodcastPreferences. The service itself is always given player type
   * 3 by the calls below.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The list this screen shows and plays. It is null until it is built in onCreate or delivered by
   * the playlist manager. It can be swapped for the service's own instance when the two match
   * (onServiceConnected) or for the manager's shared playlist after a load or expand, so other
   * code must not keep an older reference.
   */
  private Playlist playlist;
  /**
   * Created lazily and reused by showToast, so quick repeated mode toggles replace the text of one
   * toast instead of queueing several.
   */
  private Toast toast = null;
  /**
   * Set only when onCreateOptionsMenu keeps the refresh item, otherwise null. While it is null,
   * showRefreshAction can only record its request in refreshSpinning.
   */
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  /**
   * A value of -1 means the accent colour has not been resolved yet; onCreate fills it from
   * AppUtils. It is passed to AppUtils.getAppName for share texts.
   */
  int accentColor = -1;
  /**
   * Foreground tint for the play, pause and stop icons and the title and time text.
   * applyThemeColor recomputes it from either the toolbar theme or the swatch text colour.
   */
  private int themeColor = 0xDFFFFFFF;
  private int secondaryThemeColor = 0xDFFFFFFF;
  private boolean playlistExpandable;
  /**
   * Request mode (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog, a
   * permission request or the system settings screen is open. -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name, this holds the track index for the pending sound request; setAsSound is
   * later called with it as the index. -1 means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  /**
   * serviceBinding is set when bindService is issued and serviceBound when the connection arrives.
   * onStart binds only when both are false, so a repeated onStart does not stack a second binding;
   * onStop clears both after unbinding.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Only ever cleared, in cacheConnection's onServiceDisconnected.
   */
  private CacheServiceHolder cacheLoader;
  private boolean cacheBound;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;

  private final Handler handler = new Handler();

  private TextView trackTitleView;

  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Whether the options menu keeps the refresh item. It is true exactly when the playlist is
   * expandable, and it survives recreation through the saved state key NeedRefreshAction.
   */
  private boolean needRefreshAction;
  /**
   * Remembers that the refresh indicator was requested before the menu item existed, so
   * onCreateOptionsMenu can replay it. It is saved as StartProgressWhenActionReady.
   */
  private boolean refreshSpinning;
  /**
   * One-shot request to start track 0 once both the playlist and the service are available. It is
   * set only on a fresh launch that did not come from the notification.
   */
  private boolean autoPlayPending;
  /**
   * One-shot track index from the AutoPlayTrack extra, -1 when there is none. Whichever of
   * onServiceConnected and setupPlaylistView finds both playlist and service ready first consumes
   * it, together with autoPlayPending.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Set when the activity retains state across a configuration change and reset on every onPause.
   */
  private boolean configurationChanging;

  /**
   * Started when the cache service connects. onStop cancels it and drops the reference, and the
   * task's loop checks for cancellation on each item.
   */
  private CacheSyncTask cacheTask;

  /**
   * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
   * blink. The Playing, Stopped and Preparing broadcasts start it; Paused and onDestroy stop it.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeVisibilityToggle) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisibilityToggle = !timeVisibilityToggle;
      }
    }
  });
  /**
   * Starts false, so the first blink tick hides the time view and sets the toggle to true; the
   * next tick shows it again.
   */
  private boolean timeVisibilityToggle = false;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * The track info dialog's state: whether it is showing, and the texts for each of its sections.
   * onSaveInstanceState writes them all, onCreate reads them back, and onPrepareDialog case 2
   * renders them.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  volatile String lastTrackInfoHtml;// to prevent re-requesting an 'empty' stream url
  private String statusText;

  /**
   * Vertical scroll offset of the track info description, saved on rotation and restored by a
   * posted scrollTo once the dialog is laid out.
   */
  int trackInfoScrollY;

  /**
   * The lookup currently running for the info dialog. Cancelling the progress dialog or destroying
   * the activity cancels it, and showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The item whose info is being fetched. It is saved as a parcelable under GettingTrackInfo, so a
   * recreated activity treats the lookup as still pending.
   */
  AudioItem pendingTrackItem;

  /**
   * Static, so every instance of this screen shares one helper for the isParentReachable check.
   */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

  /**
   * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
   * playlist with this one, and runs any pending auto-play.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder carries a reference to the service. The null checks on audioService below guard
      // the case where that reference yields null.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // initialize the UI if we haven't already
      updatePlayerState();

      // A paused service leaves the time text steady instead of blinking.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.stop();
          }
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist serviceList = audioService.getPlaylist();
        // Three cases. A service with no tracks is given this playlist without auto-play. A
        // matching playlist is replaced by the service's own instance so both sides share one
        // current index and state, and the adapter is rebound to it. Any other playlist is left
        // alone, because the service is busy with another list.
        if ((serviceList == null) || (serviceList.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(serviceList)) {
          playlist = serviceList;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // Auto-play only starts when it would not cut into other audio: the service must be
        // stopped, or paused on a different playlist. For example, with AutoPlayTrack=2 and a
        // stopped service, track 2 plays; if the service is already playing, nothing starts.
        // Either way the request is cleared, so it fires at most once.
        if (autoPlayTrackIndex >= 0) {
          boolean inPlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          boolean inPlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. Once connected it selects the cache file, loads this screen's
   * cache file in that order, and then starts CacheSyncTask to reconcile entries against storage.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadCache("Radio110971_cache.dat");
      cacheTask = new CacheSyncTask();
      // The task reads this activity's fields from its background thread through this reference.
      cacheTask.activity = Radio110971.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Refreshes the seek bar and elapsed-time text, then reposts itself every 1000 ms while the
   * service reports playing, so the updates stop on their own when playback stops. A position of
   * -1 shows 0:00. The chain runs on the seek bar when there is one, otherwise on currentTimeView.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }

          // if we are still playing, check again in one second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            setTimeText("0:00");
          }

          // if we are still playing, check again in one second
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Handles playback broadcasts from AudioService. onStart registers it and onStop unregisters it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing a playlist that matches this one,
      // so another screen's playback never changes these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws if the STATE extra is missing or does not name a PlaybackState
        // constant, so the sender must always include a valid name.
        PlaybackState state = PlaybackState.valueOf(stateName);
        switch (state) {
          case Playing: {
            updatePlayerState();
            updatePlayPauseButtons(true);
            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }
          case Stopped: {
            // onStop clears seekBar, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // Clears any other title, such as an error message, when playback stops, but keeps the
            // no_track placeholder.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.stop();
            }
            break;
          }
          // While a track is preparing, the title comes from the service, the pause button shows,
          // and the position resets to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          default: {
            break;
          }
        }

        // Rows show per-track playback state, so the whole list is redrawn after any state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from the SEEK_POSITION extra and defaults to 0 when absent.
          int currentPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          int currentPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(currentPosition));
        }
      } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. A stopped service that still shows another
        // title gets a blank title, which matches the Stopped case above.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          PlaybackState state = audioService.getPlaybackState();
          if ((state == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; an error broadcast without a message leaves the
        // title as it is.
        String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the two SetRingtoneService results, RINGTONE_SET and ERROR. onStart registers it and
   * onStop unregisters it.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the playlist manager's results. The new playlist itself is not in the intent; it is
   * read from Radio110971_PlaylistManager.getSharedPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This must be computed before the playlist field is replaced below. It is true when the
        // service has no playlist or is on the old version of this one, and only then does the
        // service follow the new list.
        boolean playlistServiceHasOurPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().matches(playlist)) : false;

        // A reload resets repeat to OFF but keeps the shuffle mode, read from the current playlist
        // before it is replaced.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio110971_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current index and playback state into the new playlist before
          // the list is rebound, so the highlighted row stays right.
          syncServicePlaylist(playlist);

          setupPlaylistView();
          // The loaded playlist is written back to the playlist file through the manager's SAVE
          // action.
          savePlaylist();

          if (playlistServiceHasOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // initialize the UI if we haven't already
          updatePlayerState();

          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.stop();
              }
            }
          }
        }
      } else if ("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist to load, it is rebuilt from the resource arrays through an expand
        // request.
        expandPlaylist();
      } else if ("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // As in the loaded case, this is evaluated before the playlist is swapped.
        boolean playlistServiceHasOurPlaylist = (audioService != null) ? ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().matches(playlist)) : false;

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Radio110971_PlaylistManager.getSharedPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupPlaylistView();

          if (playlistServiceHasOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh indicator is collapsed after every PLAYLIST_EXPANDED broadcast, even when no
        // playlist was shared.
        hideRefreshAction();
      } else if ("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI
        // here, by stopping the refresh indicator that expandPlaylist started.
        String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING: {
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles the cache service's entries for this playlist off the main thread. It marks entries
   * as downloaded or not according to whether their files exist, re-queues downloads when online,
   * and mirrors the player's current item as streaming, playing, paused or stopped. It returns a
   * Boolean saying whether any entry changed, and onPostExecute redraws the list only in that
   * case.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio110971 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean hasChanged = false;

      // Does nothing and reports no change when the playlist or the cache service is missing.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean storageAvailable = NetworkState.isExternalStorageAvailable();
        boolean isOnline = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean inPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service is on another playlist, the current item is AudioItem.empty(), so no
          // item here matches it.
          AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // The loop also ends early once onStop has cancelled the task.
          for (int i = 0; (i < count) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean inPlaylistAndIsCurrentItem = item.isSameAs(currentItem);

            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              // A saved entry stays saved only while its storage and file are present. Otherwise it
              // is marked not downloaded.
              if (cacheItem.downloaded) {
                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setItemDownloaded(uri, false);
                  hasChanged = true;
                }
              } else {
                // An unsaved entry in state DOWNLOADED is either promoted to saved (storage and file
                // present) or reset to NONE. Both branches count as a change.
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  hasChanged = true;
                }
              }

              // A queued entry is re-enqueued only while online, and only for downloadable tracks
              // that are not live streams.
              CacheState state = cacheItem.state;
              if (isOnline && (state == CacheState.QUEUED)) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.enqueueDownload(item.uri);
                }
              } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!inPlaylist
                  || !inPlaylistAndIsCurrentItem)) {
                activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                hasChanged = true;
              }
            }

            // The current item's entry is set from the live service state: STREAMING or PLAYING
            // while playing, PAUSED when paused. In any other state it is left unchanged.
            if (inPlaylist && inPlaylistAndIsCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                }
                hasChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                hasChanged = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setItemDownloaded(uri, false);
                  hasChanged = true;
                }
              } else {
                if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  hasChanged = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(hasChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean hasChanged = (Boolean)result;
      // A cancelled task, or a pass that changed nothing, leaves the list as it is.
      if (!isCancelled() && hasChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Returns false for a null or empty name or an unbound cache service; otherwise the name is
   * resolved to a full path by the cache service and checked on disk.
   */
  private boolean cachedFileExists(String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Hands newPlaylist to the service, first copying over the service's current track and playback
   * state when its current playlist matches. If the service's playlist does not match, the method
   * returns without replacing it. If the service has no playlist, newPlaylist is set without
   * copying anything.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When both references are the same object, the index is already shared, so only the
        // playback state is copied.
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only when it points at the item the service is
          // actually playing. Otherwise the current item is located in the new list, first as an
          // item and then by uri. For example, if the service is playing a track that moved from
          // row 4 to row 6, its uri finds row 6.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one that is out of range, leaves the new playlist's own current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Settings.System.canWrite exists from API 23 (M). On earlier versions, write-settings access is
   * granted at install time, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Treats the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing
   * manager also counts as a phone.
   */
  private boolean isPhoneDevice() {
    boolean isPhone = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return isPhone;
  }

  /**
   * Checks in order before starting SetRingtoneService: external storage is mounted, a playlist
   * exists, the index gives an item, the item is not a live stream, and a ringtone is not being
   * set on a device without telephony. Each failed check shows its own toast. The service gets the
   * item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
    } else if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
              .show();
        } else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Despite its name, animate says whether playback should be shown as active. The pause button
   * shows only when animate is true and the service is on this playlist; otherwise the play button
   * shows, so exactly one of the two is visible whenever both are found. The button references are
   * looked up lazily because onCreate may have run before the stub was inflated.
   */
  private void updatePlayPauseButtons(boolean animate) {
    boolean isPlaying = animate && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The view is looked up lazily; with no time view in the layout the text is dropped.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when no title view exists, so the text still survives in saved
   * state and the no_track comparisons stay correct.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts. Any other type throws
   * IllegalArgumentException, so callers must pass one of these three types.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION: {
        id = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        id = R.string.alarm_sound;
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        id = R.string.ringtone;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(id);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. Before the service
   * starts, the shared slot is seeded with a playlist from the expander that carries the path,
   * modes and owner class. The manager gets the resource ids and file name and is told to save
   * after expanding. The result comes back as PLAYLIST_EXPANDED, and until then the refresh
   * indicator shows.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvanix.texasusa.Radio110971.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio110971_PlaylistManager.class);

    PlaylistExpander expander = new PlaylistExpander(this);
    expander.path = "Radio110971/radio_playlist_481928_504518_110971";
    expander.loadMode = PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio110971_PlaylistManager.setSharedPlaylist(expander.build());

    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio110971_track_files);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio110971_track_titles);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio110971_track_descriptions);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio110971_track_types);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110971_playlist.json");

    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * The manager reads the playlist to save from the shared slot, so the slot must be filled before
   * startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvanix.texasusa.Radio110971.PlaylistManager.action.SAVE", null, this,
        Radio110971_PlaylistManager.class);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110971_playlist.json");
    Radio110971_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Returns at once if onCreate has not yet found the RecyclerView. The adapter is created once
   * and afterwards only given the new playlist, then the list scrolls to the listIndex saved by
   * savePlaybackState. The pending auto-play rule from onServiceConnected is repeated here,
   * because the playlist may arrive after the service has connected.
   */
  private void setupPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView
          .setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110971));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // restore state
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrackIndex >= 0) {
        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean inPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /* app preferences */
  private SharedPreferences getAppPreferences() {
    // A preferences file shared by name, as opposed to the activity-private file used by
    // savePlaybackState.
    return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Picks the shuffle mode from the playlist first, then the service, and falls back to SEQUENTIAL
   * when neither exists.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to both this playlist and the service's playlist, then stores it under
   * PLAYLIST_MODE with commit, which writes synchronously. A null or empty message skips the
   * toast, which is how the options-menu path stays silent.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Applies the mode to the service and to this playlist, then stores it under REPEAT_MODE. The
   * toast rule is the same as in setShuffleMode.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Saves to activity-private preferences the first fully visible row (0 when none is fully
   * visible), which setupPlaylistView scrolls back to. When a playlist exists, it also saves its
   * playback state name and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False when either the service or the playlist is missing. Otherwise the result is
   * Playlist.matches against the service's playlist, which is the condition that gates most UI
   * updates here.
   */
  private boolean isPlayingThisPlaylist() {
    boolean matches = false;

    if (audioService != null) {
      if (playlist != null) {
        matches = playlist.matches(audioService.getPlaylist());
      }
    }
    return matches;
  }

  private static String getAnalyticsEventName() {
    // Always evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates the reachability check to the shared helper with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A swatch of -1 leaves the controls background unchanged. The text colour is still passed on,
   * and -1 there makes applyThemeColor fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColorRgb) {
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(swatchTextColorRgb);
  }

  /**
   * Expands the refresh item's action view when the menu exists. If it does not exist yet,
   * refreshSpinning records the request so onCreateOptionsMenu can replay it.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio110971_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Acts only when the service is on this playlist. The title is pulled from the service only
   * while no title view is cached, which is the case after onStop or playTrack clears it. Before
   * reposting progressUpdater, pending posts are removed, so only one once-a-second chain runs.
   */
  private void updatePlayerState() {
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /* track context menu */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
      if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
        menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
   * next go to the service only while it plays this playlist; otherwise they just move this
   * playlist's cursor and redraw the list. Shuffle toggles between two modes and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    Intent intent;

    if (v == null) {
      return;
    }

    int viewId = v.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play resumes from this playlist's current index, or from 0 when there is no playlist.
        int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", startTrackIndex);
        intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      ShuffleMode newShuffleMode;
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        newShuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        newShuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
        case OFF: {
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default: {
          break;
        }
      }
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Moves the playlist cursor first, then takes the item from the adapter and returns quietly if
   * there is none. The service is given this playlist with auto-play off and sent a play intent
   * for the index. Clearing trackTitleView makes updatePlayerState fetch the new title. If the
   * service is not bound yet, the same intent is used to bind it.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
      startService(intent);

      trackTitleView = null;
      if (serviceBound) {
        updatePlayerState();
      } else {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Ringtone, notification and alarm use modes 1, 2 and 3, counted up from this base, and those
   * modes also serve as the permission request codes that onRequestPermissionsResult switches on.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_SYSTEM_SETTINGS = 50;

  /**
   * One listener handles both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogClickListener)
        .setNegativeButton(android.R.string.cancel, dialogClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Stores the mode and track index, then explains the need. OK opens the system write-settings
   * screen for this package, and the result comes back through onActivityResult with
   * REQUEST_SYSTEM_SETTINGS. Any other button or a cancel drops the pending request.
   */
  private void requestWriteSettingsPermission(final int mode, final int trackIndex) {
    pendingRequestCode = mode;
    pendingRingtoneType = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
            startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * Records the request, then checks the storage permission. With the permission granted, it sets
   * the sound at once and clears the pending state. Without it, it either shows a rationale dialog
   * first or requests the permission directly, using the mode as the request code so
   * onRequestPermissionsResult knows which sound type to set.
   */
  private void setRingtoneWithPermission(int mode, int trackIndex) {
    pendingRequestCode = mode;
    pendingRingtoneType = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(Radio110971.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Radio110971.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showRationale) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Radio110971.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Radio110971.this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mode);
      }
    } else {
      switch (mode) {
        case 1: {
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Modes 1 to 3 set the matching sound type for the stored track index, but only when the first
   * result is granted. Other codes go to the superclass. The pending values are cleared on every
   * path, whether granted or denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * On return from the system settings screen, the pending request is retried if writing is now
   * allowed, which goes through the storage-permission step; otherwise it is dropped. The
   * superclass always sees the result as well.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The item id is the track index and the group id is the action, as set in
   * onCreateItemContextMenu. An id of -1 is passed straight to the superclass. Any group that ends
   * its case with break still reports the item as handled, through the return true at the bottom.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int mode;
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem audioItem;

    int groupId = item.getGroupId();
    switch (groupId) {
      case 1: {
        if (ringtoneEnabled) {
          mode = REQUEST_WRITE_EXTERNAL_STORAGE;
          if (canWriteSettings()) {
            setRingtoneWithPermission(mode, trackIndex);
          } else {
            requestWriteSettingsPermission(mode, trackIndex);
          }
          return true;
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          // Mode 2 stands for a notification sound in setRingtoneWithPermission and
          // onRequestPermissionsResult.
          mode = REQUEST_WRITE_EXTERNAL_STORAGE + 1;
          if (canWriteSettings()) {
            setRingtoneWithPermission(mode, trackIndex);
          } else {
            requestWriteSettingsPermission(mode, trackIndex);
          }
          return true;
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          // Mode 3 stands for an alarm sound.
          mode = REQUEST_WRITE_EXTERNAL_STORAGE + 2;
          if (canWriteSettings()) {
            setRingtoneWithPermission(mode, trackIndex);
          } else {
            requestWriteSettingsPermission(mode, trackIndex);
          }
          return true;
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          String message = null;
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(trackIndex);
            if (shareItem != null) {
              // Shares the same text that describeItem builds for this item.
              message = describeItem(shareItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
              }

              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      // Stores the item and opens the progress dialog. The actual lookup starts in onPrepareDialog
      // case 3, so it also runs when the dialog is shown again after recreation.
      case 6: {
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(trackIndex);
          if (infoItem != null) {
            infoItem.type.isLiveStream();
            pendingTrackItem = infoItem;
            showDialog(3);
          }
        }
        break;
      }
      // Download and play. The track is downloaded and then played through a PendingIntent that
      // starts AudioService with the track index, playlist id, the manager's action prefix, the
      // title, and a second PendingIntent that reloads this playlist file. The cache service fires
      // it once the download ends. When the cache service is not bound, a DOWNLOAD intent with
      // AUTOPLAY carries the same PendingIntent.
      case 11: {
        audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The two PendingIntents get distinct request codes from RequestCodes.next(), since
            // PendingIntents for the same component that differ only in extras would otherwise be
            // treated as one.
            int requestCode = RequestCodes.next();

            Playlist currentPlaylist = playlist;
            String playTitle = audioItem.title;
            Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                Radio110971_PlaylistManager.getActionPrefix());
            if ((playTitle != null) && !playTitle.isEmpty()) {
              playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", playTitle);
            }

            Intent loadIntent = Radio110971_PlaylistManager.buildLoadIntent(this, "Radio110971_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, com.fenvanix.texasusa.R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
      }
      // Download only: queued in the bound cache service, or sent as a DOWNLOAD intent with
      // AUTOPLAY false when it is not bound.
      case 12: {
        audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; without it, nothing happens.
      case 13: {
        if ((playlist != null) && (audioCacheService != null)) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Groups 14 and 15 both play the chosen track.
      case 14:
      case 15: {
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and stop, group 16 and 17, act only when the service is on this playlist and the
      // index is valid.
      case 16: {
        if ((audioService != null) && (playlist != null)) {
          boolean inThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
          if (inThisPlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      }
      case 17: {
        if ((audioService != null) && (playlist != null)) {
          boolean inThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
          if (inThisPlaylist) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      }
      // Resets the saved position of a track: the service's position when it plays this playlist,
      // and the cache progress for the track's uri. The list is redrawn so progress indicators
      // update.
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          boolean inThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex);
          if (inThisPlaylist || (audioCacheService != null)) {
            if (inThisPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
            }
            if (audioCacheService != null) {
              String filename = playlist.getUri(trackIndex);
              audioCacheService.setItemProgress(filename, 0);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }
      // Deletes the cached file through the bound cache service or a DELETE intent.
      case 19: {
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }

          return true;
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Sets up in order: the controls stub, button listeners, the list, restored dialog and refresh
   * state, the auto-play decision, and then the playlist. The playlist is loaded asynchronously
   * when expandable, or built synchronously from resource arrays. The services themselves are
   * bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio110971_activity_title);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1, View.NO_ID, makes the inflated layout keep its own root id instead
      // of taking one from the stub.
      controlsStub.setInflatedId(-1);
      View stubView = controlsStub.inflate();
      if (stubView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppUtils.getAccentColor(this);
    }

    // true when the track info dialog was showing or being loaded before a restart
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // Saved under the key LastBad7Html, which onSaveInstanceState writes.
      lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    boolean goToPlayer = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack names a track index to start, or -1 when absent or after recreation.
      autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      goToPlayer = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of track 0 is armed only on a fresh launch that did not come from the
    // notification.
    autoPlayPending = ((savedInstanceState == null) && !goToPlayer);

    // While the manager is already loading or expanding, no new request is sent. Its broadcast
    // will deliver the playlist, and a running expansion gets the refresh indicator.
    if (!Radio110971_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio110971_track_types, R.array.Radio110971_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the load's maximum age. When the
        // info dialog was showing or is being restored, 0 is passed instead.
        long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio110971/radio_playlist_481928_504518_110971";

        PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio110971_track_files,
            R.array.Radio110971_track_titles, R.array.Radio110971_track_descriptions,
            R.array.Radio110971_track_types);
        resourceExpander.loadMode = PlaylistLoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        setupPlaylistView();
      }
    } else {
      // A recreated activity already restored playlistExpandable and needRefreshAction from its
      // saved state, so they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio110971_track_types, R.array.Radio110971_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio110971_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes the controls take their colour from the toolbar theme until a swatch arrives.
    applyThemeColor(-1);
  }

  /**
   * With -1, the foreground colour is derived from the toolbar_theme attribute, and a theme id of
   * 0 keeps the previous colour. Any other value is used as given. The secondary colour is derived
   * from the theme and stored; the play, pause and stop icons and the title and time text get the
   * main colour.
   */
  private void applyThemeColor(int swatchTextColorRgb) {
    if (swatchTextColorRgb == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, resId));
      }
    } else {
      themeColor = swatchTextColorRgb;
    }

    int secondaryColor = themeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, resId), themeColor);
    }
    secondaryThemeColor = secondaryColor;

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    View view = findViewById(R.id.track_title);
    if (view != null) {
      ((TextView)view).setTextColor(themeColor);
    }
    view = findViewById(R.id.time_current);
    if (view != null) {
      ((TextView)view).setTextColor(themeColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Asks the manager to load the saved playlist file with the given maximum age. The result
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.fenvanix.texasusa.Radio110971.PlaylistManager.action.LOAD", null, this,
        Radio110971_PlaylistManager.class);
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110971_playlist.json");
    intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Pins the share action when shareVisible is set and removes it otherwise. The refresh item is
   * kept only when needRefreshAction is true, and a refresh requested before the menu existed is
   * replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      int id = R.id.share;
      menu.removeItem(id);
    }

    if (needRefreshAction) {
      refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      int id = R.id.refresh;
      menu.removeItem(id);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Builds the share text as title, then artist, album and year in parentheses, then the uri. For
   * example, title "Song", artist "A", year "Y" and uri "u" give "Song (A, Y) u". Without a title
   * the uri alone is used. The result is always wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String buffer;

    String audioItem = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        // The local named genre holds the item's year.
        String genre = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasGenre = (genre != null) && (genre.length() > 0);
        if (hasArtist || hasAlbum || hasGenre) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasGenre) {
              title += ", " + genre;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasGenre) {
              title += ", " + genre;
            }
          } else if (hasGenre) {
            title += genre;
          }
          title += ")";
        }
        // The uri is appended only when item.hasLink() is true; otherwise the text is the title
        // with its parenthesised details.
        if (item.hasLink()) {
          audioItem = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          audioItem = title;
        }
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          audioItem = item.uri;
        }
      }
    }
    // A null item, or one with neither title nor uri, gives listening_to formatted with an empty
    // string.
    buffer = getString(R.string.listening_to, audioItem);
    return buffer;
  }

  /**
   * Share prefers the service's now-playing text unless it is the no_track placeholder, and
   * appends the current item's uri when it has a link. Otherwise it describes this playlist's
   * current item. If the text is still empty, it names the app. The shuffle entries apply their
   * mode but return unhandled, so the superclass also sees them; the repeat entries count as
   * handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String message = "";// avoid using null
        if ((audioService != null) && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0)
              && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }

          // check if track has a uri
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null) {
            if (trackItem.hasLink()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += trackItem.uri;
            }
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = describeItem(audioItem);
        }

        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the re-expansion replaces the list, so
        // setupPlaylistView can scroll back to it.
        savePlaybackState();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      default: {
        handled = false;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info lookup and drops the service reference before the superclass tears
    // down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    timeBlinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the scroll row and playback index each time the screen leaves the foreground.
    savePlaybackState();

    configurationChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on return. An EXPANDED status leads to a new
    // expansion, and a SAVED status leads to a load of the saved file with a one-day maximum age.
    if (playlistExpandable) {
      AdManager.refreshAds();

      PlaylistStatus status = Radio110971_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys are the ones onCreate reads back; the pending item is written only when a lookup
    // is pending.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The description's scroll offset is captured only while the info dialog is showing and its
    // view exists.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds AudioService with a START action and player type 3, and binds AudioCacheService if it is
   * not connected. Each receiver is created and registered only when its field is null, and onStop
   * nulls them after unregistering, which keeps registrations one-to-one. The final
   * updatePlayerState covers a service that was already bound.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.texasusa.Radio110971.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // initialize the UI if we haven't already
    updatePlayerState();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Radio110971_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Stops the cache reconciliation before the cache service is unbound below.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached view references are dropped so the next updates look the views up again; progress
    // callbacks are removed so the once-a-second chain stops.
    trackTitleView = null;
    seekBar = null;

    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    hideRefreshAction();
  }

  /**
   * Dialog 2 fills the track info view: each section's heading, divider line and text are shown
   * when its field has text and hidden when it does not. Dialog 3 starts the lookup for
   * pendingTrackItem. Live streams use StreamInfoTask, but only when isNewHtml accepts the uri.
   * Assets use AssetInfoTask on a file descriptor, and other tracks use RemoteInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView;
          View titleMarker;
          View titleLine;
          TextView titleView;

          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or missing title falls back to the track_has_no_title string.
            String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                : getString(R.string.track_has_no_title);
            textView.setText(trackTitle);
          }

          titleMarker = trackInfoView.findViewById(R.id.artist_heading);
          titleLine = trackInfoView.findViewById(R.id.artist_line);
          titleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.VISIBLE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
              titleView.setText(trackInfoArtist);
              titleView.setVisibility(View.VISIBLE);
            }
          } else {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.GONE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.GONE);
            }
            if (titleView != null) {
              titleView.setVisibility(View.GONE);
            }
          }

          titleMarker = trackInfoView.findViewById(R.id.album_heading);
          titleLine = trackInfoView.findViewById(R.id.album_line);
          titleView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.VISIBLE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
              titleView.setText(trackInfoAlbum);
              titleView.setVisibility(View.VISIBLE);
            }
          } else {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.GONE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.GONE);
            }
            if (titleView != null) {
              titleView.setVisibility(View.GONE);
            }
          }

          titleMarker = trackInfoView.findViewById(R.id.year_heading);
          titleLine = trackInfoView.findViewById(R.id.year_line);
          titleView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.VISIBLE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
              titleView.setText(trackInfoYear);
              titleView.setVisibility(View.VISIBLE);
            }
          } else {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.GONE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.GONE);
            }
            if (titleView != null) {
              titleView.setVisibility(View.GONE);
            }
          }

          titleMarker = trackInfoView.findViewById(R.id.shoutcast_heading);
          titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
          titleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.VISIBLE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
              titleView.setText(trackInfoShoutcast);
              titleView.setVisibility(View.VISIBLE);
            }
          } else {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.GONE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.GONE);
            }
            if (titleView != null) {
              titleView.setVisibility(View.GONE);
            }
          }

          titleMarker = trackInfoView.findViewById(R.id.description_heading);
          titleLine = trackInfoView.findViewById(R.id.description_line);
          titleView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.VISIBLE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
              titleView.setText(trackInfoDescription);
              titleView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog lays out its text; scrolling
              // earlier would be clamped to the old content height.
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (titleMarker != null) {
              titleMarker.setVisibility(View.GONE);
            }
            if (titleLine != null) {
              titleLine.setVisibility(View.GONE);
            }
            if (titleView != null) {
              titleView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        if (pendingTrackItem != null) {
          if (pendingTrackItem.type.isLiveStream()) {
            // A stream whose uri isn't new skips the network query and shows the dialog with
            // StreamInfo.empty(), so only the item's own title and description appear.
            if (isNewHtml(pendingTrackItem.uri)) {
              AudioItem audioItem = pendingTrackItem;
              pendingTrackItem = audioItem;
              StreamInfoTask.ResultListener callback = new ShowTrackInfoListener(this, audioItem);
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { audioItem.uri });
            } else {
              showTrackInfo(pendingTrackItem, StreamInfo.empty());
            }
          } else {
            AudioItem audioItem = pendingTrackItem;
            pendingTrackItem = audioItem;
            TrackInfoCallback callback = new Radio110971$16(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;

              try {
                String trackUri = audioItem.uri;
                // Asset paths are resolved under the playlist folder when one is set. For example,
                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                  trackUri = playlist.folder + "/" + trackUri;
                }
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
              } catch (IOException e) {
                e.printStackTrace();

                // When the asset cannot be opened, the lookup state is cleared and the follow-up
                // is posted to the handler instead of running inside dialog preparation.
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                  handler.post(new NoTrackInfoRunnable(this, audioItem));
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { audioItem.uri });
            }
          }
        } else {
          // With no item to look up, the progress dialog is removed on the next loop pass, with a
          // toast that no track info was got.
          if (handler != null) {
            handler.post(new Radio110971$18(this));
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * False for a null value or one equal to lastTrackInfoHtml; true otherwise.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastTrackInfoHtml);
  }

  /**
   * Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog can fill it each time,
   * and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
   * cancelling it aborts the running lookup, clears the pending item and removes the dialog. When
   * no lookup task exists, cancelling it does not run that cleanup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * Clears the lookup state at once, then posts the UI work to the main-thread handler. That work
   * closes the progress dialog, builds the dialog fields and shows dialog 2. With real stream
   * info, the song title is added below the item title after a blank line, and the stream section
   * lists status, listeners, peak, maximum and bitrate. Artist, album and year are blanked, and
   * the scroll resets to the top.
   */
  void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;

    final AudioItem finalAudioItem = audioItem;
    final StreamInfo finalStreamInfo = streamInfo;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          final String NL = System.getProperty("line.separator");
          String shoutCastInfo = "";

          // StreamInfo.empty() is compared by reference, so only that exact instance counts as
          // having no stream details.
          if ((finalStreamInfo != null) && (finalStreamInfo != StreamInfo.empty())) {
            String trackDescription = finalStreamInfo.getSongTitle();
            if (trackDescription.length() > 0) {
              trackInfoTitle = finalAudioItem.title + NL + NL + trackDescription;
            } else {
              trackInfoTitle = finalAudioItem.title;
            }

            // A nonzero status shows the stream as online and zero shows it as offline.
            shoutCastInfo = getString(
                finalStreamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;

            shoutCastInfo += getString(R.string.metadata_current_listeners, finalStreamInfo.currentListeners,
                finalStreamInfo.uniqueListeners) + NL;

            shoutCastInfo += getString(R.string.metadata_peak_listeners, finalStreamInfo.peakListeners) + NL;

            shoutCastInfo += getString(R.string.metadata_max_listeners, finalStreamInfo.maxListeners) + NL;

            shoutCastInfo += getString(R.string.metadata_bitrate, finalStreamInfo.bitrate);
          } else {
            trackInfoTitle = finalAudioItem.title;
          }
          trackInfoShoutcast = shoutCastInfo;

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = finalAudioItem.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(finalAudioItem.uri);
        }
      });
    }
  }
}
