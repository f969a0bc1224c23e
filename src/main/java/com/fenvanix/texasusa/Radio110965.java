/*
 * Runs the screen for one radio playlist. It lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and manages download and cache state through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved through Radio110965_PlaylistManager, whose results come back as local
 * broadcasts. onCreate prepares the views and the playlist, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist field,
 * autoPlayTrackIndex and shouldAutoPlay are shared between the service connection, the receivers
 * and refreshPlaylistAdapter. Any pending autoplay is used up by whichever of onServiceConnected
 * or refreshPlaylistAdapter first runs with both a playlist and a service.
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
import android.text.format.DateUtils;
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
 * Handles three kinds of input: taps on the transport buttons (onClick), taps on list rows
 * (onItemClick) and per-row context menus (onCreateItemContextMenu). All of them act on the
 * playlist field and the bound audioService.
 */
public class Radio110965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no color has been chosen yet, and onCreate replaces it with the app accent color.
     * The value is also passed to AppUtils.getAppName when the share text falls back to the app
     * name.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable uses it to
     * decide whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Records that a refresh progress indicator was requested before the options menu existed.
     * onCreateOptionsMenu replays updateRefreshAction when this is true, and it survives
     * recreation under the "StartProgressWhenActionReady" key.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * Null until the options menu is created, and also null when the refresh item was removed. The
     * refresh animation methods check it before they touch the action view.
     */
    private MenuItem refreshItem;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when the
     * two match in onServiceConnected, or by the manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Almost every caller
     * checks it for null, because binding is asynchronous and serviceRef may yield null.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound becomes true only once the connection callback runs. serviceStarted marks that
     * a bind was already requested, so onStart does not bind a second time before the connection
     * arrives. onStop resets both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. Each connect refreshes the now-playing controls, reconciles this
     * screen's playlist with the one the service holds, and then uses up any pending autoplay
     * request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef. Its get() can return null,
            // which is why the code below checks audioService again before every use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so labels and buttons reflect a service that was
            // already playing this list before any playlist handover happens.
            updateNowPlayingUi();
            // A service that is already paused on this list makes the elapsed time blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            // There are three cases. If the service holds no tracks, it is given this playlist. If
            // its playlist matches this one, the screen adopts the service's instance. If it plays
            // a different list, the service is left alone and only the autoplay check below runs.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Using the service's own instance means its current index and playback state
                    // are the ones the adapter highlights. The adapter is pointed at that same
                    // instance just below.
                    playlist = servicePlaylist; // switch over to the service playlist

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay may start only when the service is stopped, or when it is paused on
                // some other list. For example, a service paused on this same playlist gives
                // false, so reopening the screen does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index from the launch intent takes precedence over the generic
                // start-at-track-0 request. Both flags are reset once used, so later reconnects do
                // not replay them.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept after a disconnect. Only the bound flag drops, so the next
            // onStart binds again.
            serviceBound = false;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row. It moves this playlist's current index, hands the playlist to
     * the service and sends the service its play action with the TRACK_INDEX extra. If the service
     * is not bound yet, it binds, so the connection callback refreshes the UI once the service is
     * ready.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter. Before the adapter exists, selectedItem stays
        // null and nothing is sent to the service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (playlistAdapter != null) {
            selectedItem = (AudioItem)playlistAdapter.getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // startService is used as well as binding, so playback does not depend on this screen
            // staying bound. The intent targets the service's own class with the action the
            // service reports.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updateNowPlayingUi rewrites the title only while this reference is null. Clearing it
            // makes the next update show the new track, and setTrackTitle looks the view up again.
            trackTitleView = null; // force subsequent display of the track title
            // When a bind is needed, the same play intent is reused for it, and the UI is
            // refreshed from onServiceConnected. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                // Bind to Service
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Snapshot of what the track info dialog displays. It is filled by applyTrackInfo or by the
     * track-info callback, and onSaveInstanceState saves it so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. When onCreate
     * restores it, the screen is treated as showing track info. It is saved under
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running fetch task. Cancelling dialog 3 cancels it, and onDestroy cancels it too.
     */
    TrackInfoTask pendingTask;
    /**
     * Read from and saved to the "LastBad7Html" key. isDifferentFromLastHtml compares a stream uri
     * against it.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports the track resources as expandable. It controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing up.
     */
    private Toast toast = null;

    /**
     * True only for a fresh launch that did not come from the notification. It is used up by
     * onServiceConnected or refreshPlaylistAdapter, whichever has both playlist and service first.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText" and compared against the
     * no_track string by the receivers.
     */
    private String statusText;

    /**
     * Initial values that applyThemeColors overwrites whenever it resolves a color.
     */
    private int toolbarColorValue = -536870913;
    private int accentColorValue = -536870913;

    /**
     * Control views are found lazily with findViewById and cached. onStop drops seekBar and
     * trackTitleView, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * These flags decide which context menu entries appear and which selections are acted on.
     * Ringtone, notification and alarm are off, share is on, and shareAsAction puts share on the
     * toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * The permission request in progress, kept across the settings screen and the system
     * permission dialog. -1 means none. Codes 1, 2 and 3 are ringtone, notification and alarm, the
     * same as the context menu group ids.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioCacheService. On connect, the cache is prepared and a CacheSyncTask
     * reconciles each playlist entry's cache state with storage and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache is selected and this screen's cache file loaded before the sync task
            // starts, because the task reads entries through hasItem and getCacheItem.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110965_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this activity reference.
            cacheTask.activity = Radio110965.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private boolean cacheBound;
    private CacheServiceHolder cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no track was requested. onCreate reads it from the "AutoPlayTrack" intent extra,
     * but only on a fresh creation.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Called with fetched stream details, or with StreamInfo.empty() when no fetch is needed. The
     * pending state is cleared right away. The dialog work is posted to the handler, which was
     * created with the activity, so it runs on the main thread whatever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3);
                    applyTrackInfo(item, streamInfo);
                    // The scroll position is reset so new info starts at the top rather than where
                    // the previous dialog was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * BlinkTimer runs this runnable repeatedly while playback is paused. Each tick shows the time
     * view if timeBlinkOn was true and hides it otherwise, then flips the flag.
     */
    private BlinkTimer blinkHelper = new BlinkTimer( new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // periodically refreshes the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms, but only while the service reports isPlaying.
            // After a pause or stop it simply stops posting. The seek bar is used as the posting
            // view when it exists, and the time view otherwise.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)", keeping only the parts that are present
     * and separating them with ", ". For example, title "Song" with artist "Band" and year "1999"
     * but no album gives "Song (Band, 1999)". A linked item adds a space and its uri. With no
     * title, the uri alone is used. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;

                msg = item.title;

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    msg = msg + " (";
                    if (hasAlbum) {
                        msg = msg + album;
                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                }

                if (item.hasLink()) {
                    if (msg.length() > 0)
                        msg = msg + " ";
                    msg = msg + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An untitled item is described by its uri alone, without the link suffix.
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is allowed. The code and index are
     * stored first so the asynchronous permission result can finish the job. If storage access is
     * missing, the user sees a rationale dialog whose OK button requests it, or the request is
     * made directly. If access is already granted, the sound is set at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
              PackageManager.PERMISSION_GRANTED) {
            // Android reports that a rationale should be shown after an earlier denial. In that
            // case the request goes through a confirm dialog, and declining or cancelling it drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110965.this,
                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the stored request codes to RingtoneManager sound types: 1 ringtone, 2
            // notification, 3 alarm. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use, so a later permission callback cannot replay this request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Finishes the request that requestRingtonePermission stored. permissionTrackIndex still
     * holds the track index chosen from the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Uses the same code-to-sound-type mapping as requestRingtonePermission. The track index
        // comes from the stored field, because the callback only carries the request code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Request codes not used by this screen are passed on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset after every result, including a denial, so the pending request ends here.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks the preconditions in this order: mounted external storage, a playlist, a valid index
     * and item, not a live stream, and telephony when the type is ringtone. Only then does it
     * start SetRingtoneService with the item, the playlist folder and the sound type. Each failed
     * check shows its own toast instead.
     */
    private void startSetRingtoneService(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to assign, so it is refused with a toast
                    // that names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                              Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for unknown types, but every caller in this file passes one of
        // the three RingtoneManager types.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * as the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing and one day
     * otherwise, and onRestart passes one day. The outcome arrives as broadcasts that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load the saved Playlist file
        Intent loadIntent = new Intent("com.fenvanix.texasusa.Radio110965.PlaylistManager.action.LOAD", null, this, Radio110965_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110965_playlist.json");
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The mode is written to both this playlist and the service's playlist, because they can be
     * separate instances. It is persisted under PLAYLIST_MODE in the player preferences with a
     * synchronous commit. A toast appears only when a non-empty message is given, and the menu
     * actions pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through setRepeatMode. The
     * mode name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields. It uses reference inequality, so only the exact instance
     * returned by StreamInfo.empty() counts as empty. With stream details, the title gets two line
     * separators and the song title appended, and the trackInfoShoutcast text lists status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are blanked so
     * their dialog rows are hidden.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String NL = System.getProperty("line.separator");
            String description;
            String streamName = streamInfo.getSongTitle();
            // If the stream reports no song title, the title is just the item's title, with no
            // trailing separators.
            if (streamName.length() > 0)
                description = item.title + NL + NL + streamInfo.getSongTitle();
            else
                description = item.title;
            trackInfoTitle = description;
            // Any non-zero status is shown as online, and zero as offline.
            description = getString((streamInfo.status!=0) ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline) + NL;
            description += getString(R.string.metadata_current_listeners,
                  streamInfo.currentListeners,
                  streamInfo.uniqueListeners) + NL;
            description += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + NL;
            description += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + NL;
            description += getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfoShoutcast = description;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            // Without stream details, only the title and description are shown. Every other
            // section is blanked so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside tap goes to cancelListener, so each caller must handle all three
     * outcomes.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display label. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String analyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeOff() {
        // Used by PlaylistManagerReceiver, so a loaded or expanded playlist always starts with
        // repeat off, whatever mode was saved.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Handles the playlist manager's results. A successful load is applied and saved. A failed
     * load falls back to expanding from resources. An expanded playlist is applied and the refresh
     * animation stopped. Errors stop the animation only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or plays one matching the current list, and only then is the new
                // playlist handed to the service below.
                boolean isPlaying = audioService != null &&
                                      (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playbackModeBeforeLoad = getRepeatModeOff();
                Playlist.ShuffleMode shuffleModeBeforeLoad = getPlaylistMode();
                Playlist currentPlaylist = Radio110965_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = playbackModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    // The order matters. syncPlaylist first copies the service's current index and
                    // state into the new instance. The adapter then shows it and may start a
                    // pending autoplay. Finally, savePlaylist writes it back to the JSON file.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed against the new instance, and the time blinks
                    // when the service is paused on this list.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from resources. That
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without saving, because expandPlaylist asked
                // for SAVE_AFTER_EXPANDING. The refresh animation is stopped even when no playlist
                // came back.
                boolean isPlaying = audioService != null &&
                                      (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playbackModeBeforeLoad = getRepeatModeOff();
                Playlist.ShuffleMode shuffleModeBeforeLoad = getPlaylistMode();
                Playlist currentPlaylist = Radio110965_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = playbackModeBeforeLoad;
                    playlist.shuffleMode = shuffleModeBeforeLoad;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException for any other text. A missing extra is ignored.
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored unless this
     * screen's playlist is the one the service plays, so playback started from another list does
     * not move these buttons or labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. valueOf throws on null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button, stops any
                    // blinking, and resets the progress to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows the play button. The title is cleared
                    // unless it already reads no_track, so a stopped player does not keep showing
                    // the old track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the elapsed time but makes it blink, and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is read as 0, so the label shows 0:00.
                int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text that arrives
                // while stopped is blanked, unless the title already shows no_track. For example,
                // "Song A" arriving after a stop, while the title reads "Song B", leaves the title
                // empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot. Their text replaces the statusText that gets
                // saved.
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Player modes live in this named preferences file, which is separate from the
     * activity-private preferences that savePlaybackPosition uses for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays. A template playlist with this
     * screen's path, automatic load mode, the current shuffle mode, repeat off and the owner class
     * is set as the manager's current playlist first, because the intent carries only resource ids
     * and a file name. The manager is told to save after expanding, and the refresh progress is
     * shown until a result broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.texasusa.Radio110965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110965_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110965/radio_playlist_481928_504518_110965";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist templatePlaylist = expander.build();
        Radio110965_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110965_track_files);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110965_track_titles);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110965_track_descriptions);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110965_track_types);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110965_playlist.json");
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist. It
     * then scrolls to the saved "listIndex" (0 by default). If the service is connected, it uses
     * up any pending autoplay with the same rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        RecyclerView mediaList = recyclerView;
        if (mediaList == null)
            return;
        if (mediaList.getAdapter() == null) {
            mediaList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110965));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)mediaList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index); // scroll the list to the incoming index
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only on a stopped service, or on one paused on a different list,
                // so a paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!shouldAutoPlay)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can be saved and restored.
     * The view is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String format) {
        statusText = format;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(format);
        }
    }

    /**
     * Picks the shuffle mode from the first available source: this screen's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when there is none (RecyclerView.NO_POSITION is
     * -1), along with the playlist's playback state name and current index. refreshPlaylistAdapter
     * reads "listIndex" back to restore the scroll. It runs in onPause and before a manual
     * refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it. Most UI updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                 playlist != null &&
                 playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's position when the service
     * already plays a matching list. If the service holds a different, non-matching list, it
     * returns without any handover. If newPlaylist is the service's own instance, only the
     * playback state is copied.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only if its item still equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. For example, if the service sits
                    // at index 4 but that item moved to 2 after a reload, the new index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not found (-1) or out of range leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no playlist, so the first playlist a connected
            // service sees comes through here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The time view is left visible, so stopping never leaves it hidden mid-blink. Nothing happens
     * when the time view was never found.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the options menu does
     * not exist yet, it only records the request in progressPending, and onCreateOptionsMenu
     * replays it.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the progress view and clears any deferred request, so a later menu creation does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * The pause button shows only when the service plays and this playlist is the one playing. In
     * every other case the play button shows. For example, playing=true while another screen's
     * list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = !playing || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110965.PlaylistManager.action.SAVE", null, this, Radio110965_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110965_playlist.json");
        Radio110965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Created along with the activity, so Runnables posted from task callbacks run on its thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Empty or null text is ignored. The shared Toast has its text replaced and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 resolves the foreground color from the toolbar theme attribute. Any other value
     * is used as given. The accent becomes the theme's secondary color derived from it. The play,
     * pause and stop icons and the title and time text are tinted with toolbarColorValue. If the
     * theme resolves to 0 with -1 passed in, the previous color is kept.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));
                toolbarColorValue = toolbarColor;
            }
        } else {
            toolbarColorValue = toolbarColor;
        }
        accentColorValue = toolbarColorValue;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColorValue = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), toolbarColorValue);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(toolbarColorValue);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(toolbarColorValue);
        }
        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The group id encodes the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. The groups are 6 info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share, and 11, 12, 13 and 19 for downloads of downloadable,
     * non-live items. An invalid index produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist pl = playlist;
        if (pl != null && pl.isValidIndex(index)) {
            AudioItem item = pl.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Returns true for a non-null string that differs from lastHtml, and false for null or an
     * equal string. For example, "a" against a lastHtml of null gives true.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Resolves the cache file path through the cache service and checks that the file exists. It
     * returns false when the service is not bound or the path is null or empty.
     */
    private boolean isFileCached(String filePath) {
        if (audioCacheService == null || filePath == null || filePath.length() <= 0) {
            return false;
        }
        File file = new File(audioCacheService.getItemPath(filePath));
        return file.exists();
    }

    /**
     * A missing TelephonyManager counts as telephony. The result is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
              (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (Marshmallow) no runtime check applies, so the result is true. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound. After a confirm dialog, the system WRITE_SETTINGS screen for
     * this package is opened with request code 50. The stored code and index let onActivityResult
     * continue with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the WRITE_SETTINGS screen. If writing is now allowed and a
        // request is still pending, the flow continues. Otherwise the pending request is dropped.
        // The superclass is always called afterwards.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index. -1 marks entries this screen did not add, and those
        // go to the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        Playlist pl;
        switch (item.getGroupId()) {
            // Sound entries check their feature flag again. If WRITE_SETTINGS is missing, it is
            // requested first, and the storage permission comes after that.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares a plain-text description of the selected row. If the description is empty,
            // the app name is shared instead. No chooser is shown when there is no playlist or no
            // item.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    pl = playlist;
                    if (pl != null) {
                        AudioItem audioItem = pl.getItem(index);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows progress dialog 3. onPrepareDialog sees pendingItem
            // and starts the actual fetch.
            case 6: // track info
                pl = playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download, then play. A PendingIntent for AudioService's play action is built with
            // the track index, player type 3, playlist id, manager prefix, optional title, and a
            // nested PendingIntent that reloads the playlist JSON. The cache service fires it once
            // the download is done. If the cache service is not bound, a DOWNLOAD intent with
            // AUTOPLAY set is sent instead.
            case 11: {
                pl = playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, because
                        // PendingIntents with equal intents and equal request codes resolve to the
                        // same token.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist; // save the current playlist in a local
                        String requestTitle = audioItem.title;

                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110965_PlaylistManager.getActionPrefix());
                        if (requestTitle != null && !requestTitle.isEmpty())
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", requestTitle);

                        Intent loadIntent = Radio110965_PlaylistManager.createLoadIntent(this, "Radio110965_playlist.json");
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a PendingIntent nothing could start playback after the download,
                        // so the user is told and the action ends.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Download only, never live streams. The item is queued through the bound cache
            // service, or a DOWNLOAD intent with AUTOPLAY false is sent when the service is not
            // bound.
            case 12:
                pl = playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. If it is not bound, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the index is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                      && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                      && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved playback progress. For the track currently playing, the service
            // position is reset as well. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    // update the lists
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order here matters. The controls are inflated and wired, and the RecyclerView and its
     * layout manager are set up before anything can call refreshPlaylistAdapter. Saved state is
     * then restored, the autoplay flags are decided, and the playlist is loaded or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110965_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated controls keep the id from their
            // own layout.
            controls.setInflatedId(-1);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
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

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // This local also becomes true when a fetch was pending. That way a pending fetch counts
        // as showing track info when the playlist age is chosen, while the field keeps the saved
        // flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            // recover last view explicitly
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText); // set the current track info
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The launch request is honoured only on a fresh creation. Otherwise every rotation
            // would start the track again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and launches from the notification do not start playback.
        shouldAutoPlay = savedInstanceState == null && !launchedFromNotification;

        // When the manager is idle, expandable playlists are loaded from the saved JSON. Other
        // playlists are built directly from the resource arrays and shown at once.
        if (!Radio110965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110965_track_types, R.array.Radio110965_track_files);
            if (playlistExpandable) {
                // Get the refresh action ready
                refreshNeeded = true; // needs refresh action
                long playlistMaxAge = 0;
                if (this.showingTrackInfo || showingTrackInfo) {
                    // while track info is shown, accept the saved playlist regardless of its age
                } else {
                    // Outside track info, the saved playlist must be at most one day old.
                    playlistMaxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(playlistMaxAge);
            } else {
                // initialize the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110965/radio_playlist_481928_504518_110965";
                Playlist.PlaylistExpander listBuilder = expander.withResources(this, R.array.Radio110965_track_files, R.array.Radio110965_track_titles, R.array.Radio110965_track_descriptions, R.array.Radio110965_track_types);
                listBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                listBuilder.shuffleMode = getPlaylistMode();
                listBuilder.repeatMode = Playlist.RepeatMode.OFF;
                listBuilder.ownerClassName = getClass().getName();
                playlist = listBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The manager is already busy, so its result will arrive by broadcast. The
                // expandable flag is recomputed only on a fresh creation, and a restored value is
                // kept otherwise.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110965_track_types, R.array.Radio110965_track_files);
            }
            // If the manager is expanding, the refresh progress is shown. It is deferred if the
            // menu does not exist yet.
            if (Radio110965_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Set up for media volume stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The theme colors are applied right away. onToolbarSwatchReady may apply them again later
        // with swatch colors.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A titleColor of -1 leaves the controls' background unchanged. bodyColor goes to
     * applyThemeColors, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds AudioService with its START action unless a bind is already bound or requested, and
     * binds the cache service unless it is bound. Each of the three receivers is registered once,
     * guarded by its null check, and onStop unregisters them. Finally, the controls are refreshed
     * from whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Does nothing unless this playlist is the one the service plays. The title is rewritten only
     * when the cached title view is null. The progress updater is restarted while playing, and the
     * buttons are set to match.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        // An inactive service has no track position, so the time is zeroed and the title left as
        // it is.
        if (audioService.isActive()) {
            // update the track info
            if (trackTitleView == null) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }
            // update the current time
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // start updates if not started
                if (timeCurrentView != null) {
                    // Removing before posting keeps a single updater loop, even when this method
                    // runs several times while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            // set the time to zeros
            setCurrentTimeText("0:00");
        }
        // update the buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached views are
     * dropped, and the progress updater, blinking and refresh animation are all stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio110965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopTimeBlink();
        stopRefreshAnimation();
    }

    /**
     * The list position and current track are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows the track info view, and its OK button and
     * cancel listener clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it cancels the fetch and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int index) {
        switch (index) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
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

            case 3: { // show if getting stream track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(index);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each empty section's heading, line and
     * text hidden. Dialog 3 starts the fetch for pendingItem. The fetch can be for a live stream,
     * an asset file or a remote file.
     */
    @Override
    protected void onPrepareDialog(int index, Dialog dialog) {
        super.onPrepareDialog(index, dialog);
        switch (index) {
            case 2: // track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (trackInfo != null) {
                            String msg = getString(R.string.track_has_no_title);
                            // An empty or missing title is shown as the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                msg = trackInfoTitle;
                            }
                            trackInfo.setText(msg);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoArtist);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        info = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoAlbum);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        info = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoYear);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoShoutcast);
                                info.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        info = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoDescription);
                                info.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the description text
                                    // is laid out. Scrolling before layout would stop at the top.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: { // show if getting stream track info
                // The fetch route is chosen by item type: live streams use StreamInfoTask, assets
                // use AssetInfoTask, and everything else uses RemoteInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri is fetched only when it differs from lastHtml. Otherwise
                        // the dialog opens at once with empty stream details.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio110965$15(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote tasks. Dialog work is posted to the
                        // handler so it runs on the main thread. An empty fetched title falls back
                        // to the item's title, and the description always comes from the item.
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths get the playlist folder prefixed when it is non-empty. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            // asset track info
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. In that case the dialog still opens, showing
                                // only the item's title and description.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            applyTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // remote file track info
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            // Remote items are fetched by uri.
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Dialog 3 was shown without a pending item, for example after a restore, so
                    // it is removed with a toast.
                    if (handler != null) {
                        handler.post(new Radio110965$18(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {

        String expectedClassName = "material";
        // Reachability of the parent is decided by the shared navigation helper, given the
        // expected name "material".
        return navigationHelper.isReachable(this, expectedClassName);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identify this screen by its activity title and the type "Radio".
        return getString(R.string.Radio110965_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Saves everything onCreate reads back under the same keys: the pending fetch item, lastHtml,
     * the dialog flag and its scroll, the text fields, the refresh flags, expandability and the
     * status text. The scroll is saved only while the dialog view exists, and onCreate defaults it
     * to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);
        outState.putString("LastBad7Html", lastHtml);
        boolean showingTrackInfo = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        String currentTrackInfo = this.statusText;
        outState.putString("StatusText", currentTrackInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart. Ads are refreshed, and the manager's
     * stored status decides the next step: EXPANDED expands again, and SAVED reloads a playlist at
     * most one day old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus playlistStatus = Radio110965_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A running fetch is cancelled before the activity goes away, and the service reference is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Background pass over every playlist item that brings its cache entry in line with storage
     * and, when a service is bound, with playback. It returns a Boolean saying whether anything
     * changed. onPostExecute redraws the rows only when something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110965 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didUpdate = (Boolean)result;

            if (!isCancelled()) {
                if (didUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean didUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                // Queued downloads are started only while downloads are allowed. Cached files are
                // kept only while the external storage is available.
                boolean allowQueueing = NetworkState.isDownloadAllowed();
                // With a playback service, the pass also corrects PLAYING and STREAMING states and
                // marks the current track. Without one, only the download records are reconciled.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the item to
                    // compare against.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked on every item, so onStop can end a long pass
                        // early.
                        if (isCancelled())
                            break; // out of for loop
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item flagged as downloaded loses the flag when storage is
                                // unavailable or the file is gone. An item only in DOWNLOADED
                                // state has the flag restored if its file is present, and is reset
                                // to NONE otherwise. Both branches of that second case count as an
                                // update.
                                if (cacheItem.downloaded) {
                                    boolean isFileCached = activity.isFileCached(cacheItem.fileName);
                                    if (!storageAvailable || !isFileCached) {
                                        activity.audioCacheService.setItemDownloaded(url, false); // permanent only
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileCached = activity.isFileCached(cacheItem.fileName);
                                    if (storageAvailable && isFileCached) {
                                        activity.audioCacheService.setItemDownloaded(url, true); // permanent cache recovered
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are sent to the download queue again when downloads
                                // are allowed, but never live streams. A PLAYING or STREAMING
                                // state on any track other than the one now playing becomes
                                // STOPPED.
                                if (allowQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isPlayingTrack) {
                                        // otherwise, it's stale
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The track being played gets STREAMING or PLAYING to match the
                            // service, or PAUSED when paused. A stopped service leaves its state
                            // alone.
                            if (isPlaying && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same download reconciliation as above, without the playback state
                    // checks.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean isFileCached = activity.isFileCached(cacheItem.fileName);
                                    if (!storageAvailable || !isFileCached) {
                                        activity.audioCacheService.setItemDownloaded(url, false); // permanent only
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileCached = activity.isFileCached(cacheItem.fileName);
                                    if (storageAvailable && isFileCached) {
                                        activity.audioCacheService.setItemDownloaded(url, true); // permanent cache recovered
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(didUpdate);
        }
    }

    /**
     * Share becomes an always-shown toolbar action with its icon when shareAsAction is set, and is
     * removed otherwise. The refresh item is kept only when refreshNeeded is true, and a deferred
     * progress request is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    /**
     * result stays false for unhandled items and for the shuffle items, so all of those also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so the rebuilt playlist can scroll back to
                // where the user was.
                savePlaybackPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // While the service is active, the share text is the now-playing text (unless it is
            // empty or no_track) plus the current item's link. Otherwise it is the description of
            // the playlist's current item. If both give nothing, the app name is shared.
            case R.id.share: {
                String msg = "";
                if (audioService != null &&
                              audioService.isActive()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 &&
                              !trackInfo.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.hasLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = (AudioItem)playlist.getCurrentItem();
                    msg = describeTrack(selectedItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                result = true;
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat menu items need a playlist, and do nothing and fall through to the
            // superclass without one.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

        }
        if (result == false) {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The transport buttons act through service intents when this playlist is the one playing.
     * Otherwise they move the playlist's own index. Shuffle and repeat toggle the modes with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
        } else
            return;
        // Play hands this playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int selectedIndex;
                if (playlist != null) {
                    selectedIndex = playlist.getCurrentIndex();
                } else {
                    selectedIndex = 0;
                }
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", selectedIndex);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this list. Otherwise they
            // just move the local index and redraw the rows so the highlight follows.
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous(); // update the index
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL); // update the index
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
