/*
 * Activity that lists a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService, and handles downloads and cache state through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it; the manager answers with local broadcasts that PlaylistManagerReceiver turns
 * into a new playlist, a list refresh and a hand-off to the player. onStart binds both services
 * and registers three receivers, and onStop undoes all of it and saves the list, so every binding
 * and receiver lives only between those two calls. Row context menus lead to a track-info dialog,
 * share, downloads, and ringtone, notification or alarm sounds guarded by a chain of permission
 * requests. The playlist, audioService, audioCacheService and the auto-play fields are shared by
 * the connections, receivers and UI handlers, which all run on the main thread except
 * CacheSyncTask's background work.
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

public class Radio110937 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static final NavigationHelper navigationHelper = new NavigationHelper();
    private int toolbarColor;
    /**
     * 0xFFFFFFFF marks "not chosen yet": onCreate swaps in the theme accent colour only while the
     * field still holds it. The colour is also passed to AppUtils.getAppName when share text falls
     * back to the app name.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText" and shown again in onCreate, and the Stopped and now-playing handlers compare
     * it with the no_track string.
     */
    private String statusText;
    /**
     * serviceBound is set only by the player connection callback, while serviceBinding is set as
     * soon as bindService is called; onStart checks both so a second bind is not issued while the
     * first is still connecting, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read in two places: onCreateItemContextMenu adds a menu entry only when its
     * switch is on, and onContextItemSelected acts on that entry only when the same switch is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Set to true when the system asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Pending sound request for the permission flows: type 1, 2 or 3 selects ringtone,
     * notification or alarm in every switch that reads it, and track is the playlist index. -1 in
     * either means nothing is pending, and each completion, refusal or cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private Toast toast = null;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop, so at most one sync runs
     * per start/stop cycle.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheServiceHolder cacheServiceHolder;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager. It decides between loading via the manager and building in place, and whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * needRefresh keeps the refresh menu item in the options menu. refreshInProgress records that
     * refresh progress was requested before that menu item existed, so onCreateOptionsMenu can
     * show it once the item is created; it is saved across recreation.
     */
    private boolean needRefresh;
    private boolean refreshInProgress;
    /**
     * One-shot auto-play requests: autoPlayTrack is an index from the launching intent (-1 when
     * none) and autoPlayPending asks for track 0. Whichever of the player connection or
     * refreshList first sees both a playlist and a service consumes them, and they are cleared
     * whether or not playback actually starts.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Defaults until applyTheme replaces themeColor and derives toolbarTextColor from it.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the paused-time blink; flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posts from task callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * While playback is paused, each tick shows or hides the current-time text and flips blinkOn,
     * making the time flash; stopBlinking stops the timer and forces the text visible again so it
     * is never left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer (
        new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the player's position once a second while it plays. It reposts itself only while
     * isPlaying() is true, so the loop ends by itself on pause or stop. A position of -1 means the
     * player has none and is shown as 0:00. With no seek bar the repost goes through the time view
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime ("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime ("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Cache service connection. The cache file is selected and this activity's cache data loaded
     * before CacheSyncTask starts, so the sync checks entries that have already been read in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName component, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache ("audio_cache.dat");
            audioCacheService.loadCache ("Radio110937_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected (ComponentName component) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };
    /**
     * Player connection. After storing the service and refreshing the controls, it reconciles
     * playlists: a player with no or an empty playlist gets this one; a player holding a matching
     * list makes this activity adopt the player's instance, so both share one object and one
     * current index; a player on some other list is left alone. Then any pending auto-play is
     * tried.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName component, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // Without a playlist nothing below can run; refreshList performs the pending auto-play
            // once the playlist arrives.
            if (playlist == null || audioService == null) return;
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay (false);
            } else if (playlist.matches (audioServicePlaylist)) {
                playlist = audioServicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay (false);
                // The adapter must show the adopted instance, otherwise the rows would reflect the
                // replaced copy's cursor and states.
                PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist (audioServicePlaylist);
                }
            }
            // Auto-play may start only when the player is idle, or is paused on another list.
            // Example: player paused on a different station's playlist gives isPaused true and
            // matches false, so canAutoPlay is true; paused on this same list, nothing is started.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches (audioService.getPlaylist()));
            // An explicit track index wins over the plain request for track 0. Both flags are
            // cleared whether or not the track was played, so auto-play is attempted at most once.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrack (0);
                }
                autoPlayPending = false;
            }
        }
        @Override
        public final void onServiceDisconnected (ComponentName component) {
            serviceBound = false;
        }
    };
    /**
     * Builds the lower-case analytics event name, "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString (R.string.Radio110937_activity_title);
    }
    /**
     * Content for the track-info dialog, filled by setTrackInfo or the info callbacks and read in
     * onPrepareDialog. All of it is saved in onSaveInstanceState and restored in onCreate so an
     * open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown and cleared once
     * info arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Read from and written to the saved state under the key "LastBad7Html"; isDifferentFromLast
     * compares item uris against it.
     */
    volatile String lastBadHtml;
    /**
     * May be called from a task callback, so the dialog work is posted to the UI handler.
     * currentTask and pendingItem are cleared at once, so a later cancel of the progress dialog no
     * longer touches a finished task. On the UI thread it closes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo (final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post (new Runnable() {
                @Override
                public final void run() {
                    removeDialog (DIALOG_PROGRESS_ID);
                    setTrackInfo (item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_INFO);
                    isDifferentFromLast (item.uri);
                }
            });
        }
    }
    /**
     * Fills the dialog fields for a live stream. The identity test against StreamInfo.empty()
     * treats that value like null. Example: title "Station" with song "Song A" gives "Station",
     * two line separators, then "Song A"; with an empty song title only "Station" remains.
     */
    private void setTrackInfo (AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty ("line.separator");
            trackInfoTitle =
                streamInfo.getSongTitle().length() > 0
                ? item.title + newline + newline + streamInfo.getSongTitle()
                : item.title;
            // Five lines of stream statistics: online or offline chosen by a non-zero status,
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast =
                getString (streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + newline
                + getString (R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)
                + newline
                + getString (R.string.metadata_peak_listeners, streamInfo.peakListeners)
                + newline
                + getString (R.string.metadata_max_listeners, streamInfo.maxListeners)
                + newline
                + getString (R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. Scroll position and player
     * state go to getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences ("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Order of precedence: a stored mode, then this playlist's mode, then the player's, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString ("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf (storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Writes the mode to this playlist and to the player's playlist, which may be the same object
     * after adoption, so the change shows at once; then persists it synchronously with commit and
     * shows the message if one was given.
     */
    private void setPlaylistMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        // Save setting in preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast (message);
        }
    }
    /**
     * Sets the mode on the player through its setter and on this playlist directly, persists it
     * under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
             audioService.setRepeatMode (mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save setting in preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast (message);
        }
    }
    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers an expansion.
     */
    private void loadPlaylist (long maxAgeMilliSecs) {
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110937.PlaylistManager.action.LOAD", null,
            Radio110937.this, Radio110937_PlaylistManager.class);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110937_playlist.json");
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService (intent);
    }
    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110937.PlaylistManager.action.SAVE", null,
            Radio110937.this, Radio110937_PlaylistManager.class);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110937_playlist.json");
        Radio110937_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }
    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is not used; canWriteSettings is checked again instead, and on success the flow
     * continues to the storage-permission step for the stored type and track.
     */
    @Override
    protected void onActivityResult (int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission (pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult (request, result, data);
    }
    /**
     * The request code is the pending sound type (1 ringtone, 2 notification, 3 alarm), matching
     * the code passed to requestPermissions. An empty result array, as when the request is
     * interrupted, sets nothing. Pending values are reset after every result, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int request, String[] permissions, int[] grantResults) {
        switch (request) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult (request, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite (this)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a non-phone.
     * This hides the ringtone entry and refuses ringtones on such devices.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request 50, answered in onActivityResult; Cancel, any other
     * button or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission (int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog (getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData (Uri.parse ("package:com.fenvanix.texasusa"));
                            startActivityForResult (intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }
    /**
     * Transport and mode buttons. Play hands this playlist to the player and starts it at the
     * playlist's current index; pause and stop send the service's own actions. Previous and next
     * go through the player only when it is on this playlist; otherwise they move this playlist's
     * cursor and redraw the rows.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent (
                        audioService.getPlayAction(), null, Radio110937.this, audioService.getClass());
                    intent.putExtra ("com.fenvanix.texasusa.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService (intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent (
                        audioService.getPauseAction(), null, Radio110937.this, audioService.getClass());
                    startService (intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent (
                        audioService.getStopAction(), null, Radio110937.this, audioService.getClass());
                    startService (intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent (
                        audioService.getPreviousAction(), null, Radio110937.this, audioService.getClass());
                    startService (intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent (
                        audioService.getNextAction(), null, Radio110937.this, audioService.getClass());
                    startService (intent);
                } else if (playlist != null) {
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now active.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode (Playlist.ShuffleMode.SHUFFLE,
                        getString (R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL,
                        getString (R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first press always selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                            getString (R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                            getString (R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public final void onItemClick (int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) return;
        playTrack (position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * False for a null uri. While lastBadHtml is null, any non-null value counts as different.
     */
    private boolean isDifferentFromLast (String uri) {
        return uri != null && !uri.equals (this.lastBadHtml);
    }
    /**
     * One listener serves both buttons and must tell them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog (
        String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder (this)
            .setMessage (message)
            .setPositiveButton (android.R.string.ok, listener)
            .setNegativeButton (android.R.string.cancel, listener)
            .setOnCancelListener (cancelListener)
            .create()
            .show();
    }
    /**
     * A single Toast is created and reused, so a new message replaces the text of the one already
     * on screen instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show();
            }
        }
    }
    /**
     * Pause shows only when playing is true and the player is on this playlist; in every other
     * case play shows. Buttons are looked up lazily because onStop does not keep them.
     */
    private void updateControls (boolean playing) {
        boolean showPause =
            playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility (View.VISIBLE);
            } else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }
    /**
     * statusText is recorded even when the view cannot be found, so the title can be shown again
     * after recreation.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText (title);
        }
    }
    private void setCurrentTime (String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (time);
        }
    }
    /**
     * Builds the share text. Example: title "Song", album "Best", no artist, year "1999" gives
     * "Song (Best, 1999)"; with a link item the uri follows after a space. A missing title falls
     * back to the uri. The result is always wrapped in the listening_to string, even when empty.
     */
    private String buildNowPlayingText (AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String titleText = title;
                if (haveAlbum || haveArtist || haveYear) {
                    String details = "";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            details += year;
                        }
                    }
                    titleText = title + " (" + details + ")";
                }
                if (item.hasLink()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                result = titleText;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString (R.string.listening_to, result);
    }
    /**
     * Moves this playlist's cursor, then starts the player on that index if the adapter has an
     * item there and the service is connected. Clearing trackTitleView makes refreshPlaybackUi
     * fetch the now-playing title again, since it only sets the title when that reference is null.
     * If not yet bound, it binds with the play intent and the connection callback finishes the UI
     * update.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex (index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem (index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay (false);
                Intent intent = new Intent (
                    audioService.getPlayAction(), null, Radio110937.this, audioService.getClass());
                intent.putExtra ("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                startService (intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Context menu items carry their action as the group id and the row position as the item id,
     * as added in onCreateItemContextMenu. Group 6 opens track info; the other known groups fall
     * to the final return true even when they do nothing, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                // With settings writable, only storage permission remains;
                                // otherwise the write-settings screen is requested first and
                                // continues here from onActivityResult.
                                requestRingtonePermission (1, itemId);
                            } else {
                                requestWriteSettingsPermission (1, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission (2, itemId);
                            } else {
                                requestWriteSettingsPermission (2, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission (3, itemId);
                            } else {
                                requestWriteSettingsPermission (3, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        Intent intent = null;
                        if (shareEnabled) {
                            if (playlist != null) {
                                final AudioItem audioItem =
                                    playlist.getItem (itemId);
                                if (audioItem != null) {
                                    // Falls back to the app name when the built text is empty,
                                    // then opens the system share chooser with plain text.
                                    String titleText = buildNowPlayingText (audioItem);
                                    String fullText =
                                        titleText.length() == 0
                                            ? getString (R.string.listening_to,
                                                AppUtils.getAppName (
                                                    Radio110937.this, accentColor))
                                            : titleText;
                                    intent = new Intent (Intent.ACTION_SEND);
                                    intent.setType ("text/plain");
                                    intent.putExtra (Intent.EXTRA_TEXT, fullText);
                                } else {
                                    Toast.makeText (this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity (intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem =
                                playlist.getItem (itemId);
                            if (audioItem != null
                                    && audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                // Download-then-play. A play intent for this track, playlist and
                                // manager is wrapped in a PendingIntent and given to the cache
                                // service, which can fire it when the download ends.
                                // RequestCodes.next() gives each PendingIntent its own request
                                // code so the play and reload intents are not merged.
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist =
                                    playlist;
                                String playCaption = audioItem.title;
                                Intent intent =
                                    new Intent ("com.fenvanix.texasusa.audio.action.PLAY", null,
                                        Radio110937.this, AudioService.class);
                                intent.putExtra ("com.fenvanix.texasusa.extra.TRACK_INDEX", itemId);
                                intent.putExtra ("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent.putExtra ("com.fenvanix.texasusa.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                intent.putExtra ("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio110937_PlaylistManager.getActionPrefix());
                                if (playCaption != null && !playCaption.isEmpty()) {
                                    intent.putExtra ("com.fenvanix.texasusa.extra.TITLE", playCaption);
                                }
                                // Gives the player a way to reload this playlist from its JSON
                                // file through the manager.
                                Intent loadIntent = Radio110937_PlaylistManager.createLoadIntent (
                                    Radio110937.this, "Radio110937_playlist.json");
                                intent.putExtra ("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService (Radio110937.this,
                                            RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService (
                                    this, playRequestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise an explicit DOWNLOAD intent starts it with the
                                    // same uri and play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download (
                                            audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent =
                                            new Intent ("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra (
                                            "com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra (
                                            "com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra (
                                            "com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService (downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem =
                                playlist.getItem (itemId);
                            if (audioItem != null
                                    && audioItem.isDownloadable()
                                    && !audioItem.type.isLiveStream()) {
                                // Queues the download without auto-play, either on the bound
                                // service or through a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload (audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent =
                                    new Intent ("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra (
                                    "com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra (
                                    "com.fenvanix.texasusa.extra.AUTOPLAY", false);
                                startService (downloadIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it the item is
                        // ignored.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem =
                                playlist.getItem (itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload (audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups simply play the chosen row.
                    case 14:
                    case 15: {
                        playTrack (itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    case 16: {
                        // Pause and stop act only when the player is on this playlist and the
                        // chosen row is its current track, so they never interrupt another list.
                        if (audioService != null && playlist != null
                                && playlist.matches (audioService.getPlaylist())
                                && playlist.isCurrentIndex (itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay (false);
                            Intent intent =
                                new Intent (audioService.getPauseAction(), null, Radio110937.this, audioService.getClass());
                            startService (intent);
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.matches (audioService.getPlaylist())
                                && playlist.isCurrentIndex (itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay (false);
                            Intent intent =
                                new Intent (audioService.getStopAction(), null, Radio110937.this, audioService.getClass());
                            startService (intent);
                            return true;
                        }
                        break;
                    }
                    // Restart: for the player's current track the player position is reset and the
                    // cached progress zeroed; for any other row only the cached progress is
                    // zeroed, which needs the cache service. Rows are redrawn when something
                    // changed.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean restarted = false;
                            if (playlist.matches (audioService.getPlaylist()) && playlist.isCurrentIndex (itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay (false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress (playlist.getUri (itemId), 0);
                                }
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress (playlist.getUri (itemId), 0);
                                restarted = true;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem =
                                playlist.getItem (itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile (audioItem.uri);
                                    return true;
                                }
                                Intent removeIntent =
                                    new Intent ("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra (
                                    "com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                startService (removeIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected (item);
                    }
                }
            } else if (playlist != null) {
                AudioItem audioItem =
                    playlist.getItem (itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose and start the info task.
                    pendingItem = audioItem;
                    showDialog (DIALOG_PROGRESS_ID);
                }
            }
            return true;
        }
        return super.onContextItemSelected (item);
    }
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex (position)) {
                AudioItem item = playlist.getItem (position);
                if (item != null) {
                    menu.setHeaderTitle (item.title);
                    menu.add (6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle (R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isPhone()) {
                    menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add (4, position, 0, R.string.audio_context_menu_share);
                }
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add (11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add (12, position, 0, R.string.audio_context_menu_download);
                    menu.add (13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add (19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem (R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem (R.id.refresh);
            if (refreshInProgress) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventConsumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    eventConsumed = true;
                }
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventConsumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio110937.this, audioService.getClass());
                    startService(intent);
                }
                eventConsumed = true;
                break;
            }
            // Share text prefers the player's now-playing text while it is active, unless it
            // equals no_track, plus the current item's link. Otherwise it builds text from this
            // playlist's current item, and with no text at all it names the app.
            case R.id.share: {
                String actionText = "";
                if (audioService != null && audioService.isActive()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                        !audioTitle.equals (getString (R.string.no_track))) {
                        actionText =
                            getString (R.string.listening_to, audioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (actionText.length() > 0) {
                            actionText += " ";
                        }
                        actionText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    actionText = buildNowPlayingText (playlist.getCurrentItem());
                }
                String fullText =
                    actionText.length() == 0
                        ? getString (R.string.listening_to, AppUtils.getAppName (
                            Radio110937.this, accentColor))
                        : actionText;
                Intent intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT,
                    fullText);
                startActivity (intent);
                eventConsumed = true;
                break;
            }
            default:
                break;
        }
        if (!eventConsumed) {
            if (!super.onOptionsItemSelected(item)) return false;
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu (menu);
    }
    /**
     * Ids for the managed dialogs: DIALOG_PROGRESS_ID waits for track info, DIALOG_INFO shows it.
     */
    private static final int DIALOG_PROGRESS_ID = 3;
    private static final int DIALOG_INFO = 2;
    /**
     * Inflated info layout; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_PROGRESS_ID: {
                final ProgressDialog progressDialog = new ProgressDialog (Radio110937.this);
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel (true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_INFO:
                final LayoutInflater factory = LayoutInflater.from(Radio110937.this);
                trackInfoView = factory.inflate (R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder (Radio110937.this)
                .setTitle (R.string.track_info_dialog_title)
                .setView (trackInfoView)
                .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int value) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                return dialog;
        }
        return super.onCreateDialog (id);
    }
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        switch (id) {
            case DIALOG_PROGRESS_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream statistics unless the uri matches lastBadHtml; in
                    // that case the dialog opens with empty stream info and no fetch.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast (item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask (new Radio110937$15 (this, item));
                            currentTask = streamInfoTask;
                            streamInfoTask.execute (new String[]{item.uri});
                            return;
                        }
                        showTrackInfo (item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and remote tasks. An empty or missing title falls back
                    // to the item title; a null info blanks artist, album and year, while null
                    // fields on a non-null info stay null and those sections are hidden.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo (TrackInfo info) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_PROGRESS_ID);
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog (DIALOG_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask (listener);
                        currentTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri; for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals (folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute (new AssetFileDescriptor[]{getAssets().openFd (path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post (new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo (item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets are read remotely by their
                    // uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask (listener);
                    currentTask = remoteTask;
                    remoteTask.execute (new String[]{item.uri});
                    return;
                }
                if (uiHandler != null) {
                    uiHandler.post (new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog (DIALOG_PROGRESS_ID);
                        }
                    });
                }
                break;
            }
            case DIALOG_INFO: {
                // Each section below (artist, album, year, stream statistics, description) hides
                // its heading, divider and text together when the value is null or empty, and
                // shows all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById (R.id.title_text);
                    if (titleText != null) {
                        titleText.setText (
                            trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString (R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById (R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility (View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText (trackInfoArtist);
                            artistText.setVisibility (View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                    View albumLine = trackInfoView.findViewById (R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility (View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText (trackInfoAlbum);
                            albumText.setVisibility (View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                    View yearLine = trackInfoView.findViewById (R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility (View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText (trackInfoYear);
                            yearText.setVisibility (View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility (View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText (trackInfoShoutcast);
                            shoutcastText.setVisibility (View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById (R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility (View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText (trackInfoDescription);
                            descriptionText.setVisibility (View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out.
                                scrollView.post (new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_main);
    }
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);
        setToolbarTitle (R.string.Radio110937_activity_title);
        ViewStub viewStub =
            (ViewStub)findViewById (R.id.music_controls);
        if (viewStub != null) {
            // The radio controls layout replaces the stub; NO_ID keeps the stub's own id on the
            // inflated view, which onToolbarSwatchReady looks up as music_controls.
            viewStub.setLayoutResource (R.layout.radio_controls);
            viewStub.setInflatedId (ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility (View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById (R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener (this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        // Fills the accent colour only while it still holds the "not chosen" value.
        if (accentColor == 0xFFFFFFFF) {
            accentColor = AppUtils.getAccentColor (this);
        }
        boolean showInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingItem =
                savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null) {
                setTrackTitle (statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play comes from the launching intent only on a fresh start, so recreation after
            // a rotation does not restart a track; opening from the notification never asks for
            // track 0.
            autoPlayTrack =
                (savedInstanceState == null) ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
            fromNotification =
                intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle the list is either loaded or built now. When it is already
        // loading or expanding, its broadcast will deliver the list, and only the flags and the
        // refresh progress are set up.
        if (!Radio110937_PlaylistManager.isLoadingOrExpanding (this)) {
            playlistExpandable =
                Playlist.isExpandable (this,
                    R.array.Radio110937_track_types,
                    R.array.Radio110937_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when a
                // track-info dialog is being restored.
                loadPlaylist (showingTrackInfo || showInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable lists are built directly from the four resource arrays with the
                // stored shuffle mode and repeat OFF, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path =
                    "Radio110937/radio_playlist_481928_504518_110937";
                expander =
                    expander.withResources (Radio110937.this,
                        R.array.Radio110937_track_files,
                        R.array.Radio110937_track_titles,
                        R.array.Radio110937_track_descriptions,
                        R.array.Radio110937_track_types
                    );
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable (this,
                        R.array.Radio110937_track_types,
                        R.array.Radio110937_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio110937_PlaylistManager.isExpanding (this)) {
                updateRefreshProgress();
            }
        }
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyTheme (-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable (this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void onDestroy() {
        // Cancels the info task so its callback does not open dialogs on a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel (true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and player state every time the activity leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, a manager that finished expanding triggers a new expansion and a
        // saved list is reloaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110937_PlaylistManager.getStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist (24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onToolbarSwatchReady (int swatchColor, int swatchTextColor) {
        // A swatch of 0xFFFFFFFF leaves the controls background unchanged; the text colour is
        // applied in every case.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById (R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor (toolbarColor);
            }
        }
        applyTheme (swatchTextColor);
    }
    /**
     * -1 means take the text colour from the toolbar theme. A theme id of 0 keeps the current
     * colour. toolbarTextColor is the theme's contrast colour for it.
     */
    private void applyTheme (int specifiedThemeColor) {
        if (specifiedThemeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getForegroundColor (ThemeUtils.resolveColor (this, toolbarThemeId));
            }
        } else {
            themeColor = specifiedThemeColor;
        }
        // The secondary colour replaces themeColor only when the toolbar theme attribute resolves
        // to a theme.
        toolbarTextColor = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor (
                ThemeUtils.resolveColor (this, toolbarThemeId), themeColor);
        }
        // SRC_IN keeps each icon's shape and paints it entirely in themeColor.
        ImageView playView = (ImageView)findViewById (R.id.play);
        if (playView != null) {
            playView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById (R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById (R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor (themeColor);
        }
        TextView timeView = (TextView)findViewById (R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor (themeColor);
        }
        ImageView stopView = (ImageView)findViewById (R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType (this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent (
                "com.fenvanix.texasusa.audio.action.START", null, Radio110937.this, AudioService.class);
            intent.putExtra ("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                new IntentFilter ("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction ("com.fenvanix.texasusa.broadcast.ERROR");
            audioServiceFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver (audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction ("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver (ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver (playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio110937_PlaylistManager.isSavingOrExpanding (this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true /* mayInterruptIfRunning */);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService (playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService (cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks (progressUpdater);
        }
        stopBlinking ();
        hideRefreshProgress();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        if (pendingItem != null) {
            outState.putParcelable ("GettingTrackInfo", pendingItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean ("NeedRefreshAction", needRefresh);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable (String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File (audioCacheService.getItemPath (fileName)).exists();
    }
    // Brings the cache state of every track in the playlist in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground (Object[] arguments) {
            Playlist currentPlaylist = playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isExternalStorageAvailable();
                boolean performQueueCheck =
                    NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean currentPlaylistPlaying = playlist.matches (audioService.getPlaylist());
                    AudioItem currentTrack =
                        currentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also ends as soon as the task is cancelled.
                    for (int trackIndex = 0; trackIndex < count &&
                        !isCancelled();
                        trackIndex++) {
                        AudioItem item = playlist.getItem (trackIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs (currentTrack);
                            if (audioCacheService.hasItem (fileName)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem (fileName);
                                if (cacheItem.downloaded) {
                                    // A file marked downloaded but missing, or on unavailable
                                    // storage, loses its downloaded flag.
                                    if (!(cacheAvailable && isCachedFileAvailable (cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded (fileName, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFileAvailable (cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded (fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus (fileName, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (performQueueCheck && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload (item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Example: an entry still PLAYING while the player has moved
                                    // to another track, or another playlist, becomes STOPPED and
                                    // the list is redrawn.
                                    if (!currentPlaylistPlaying || !isCurrentTrack) {
                                        audioCacheService.setItemStatus (fileName, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped player leaves its state
                            // unchanged.
                            if (currentPlaylistPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus (
                                            fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus (
                                            fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus (fileName, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int trackIndex = 0; trackIndex < count &&
                        !isCancelled();
                        trackIndex++) {
                        AudioItem item = playlist.getItem (trackIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.hasItem (fileName)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem (fileName);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && isCachedFileAvailable (cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded (fileName, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFileAvailable (cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded (fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus (fileName, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean (listChanged);
        }
        @Override
        protected final void onPostExecute (Object result) {
            if (!isCancelled() && ((Boolean)result).booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none is)
     * and, with a playlist, its playback state and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences (MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt ("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString ("playerState", playlist.playbackState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True only when the player is bound, a playlist is loaded and the player's playlist
        // matches it.
        return audioService != null && playlist != null && playlist.matches (audioService.getPlaylist());
    }
    /**
     * Updates the controls only when the player is on this playlist. The title is fetched only
     * when the title view reference is null. Any queued progress update is removed before a new
     * one is posted, so only one poll loop runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle (audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTime (
                    pos != -1
                    ? TimeFormatter.format (pos)
                    : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks (progressUpdater);
                        currentTimeView.postDelayed (progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime ("0:00");
            }
            updateControls (audioService.isPlaying());
        }
    }
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }
    private void stopBlinking() {
        // Only when the time view exists; the text is forced visible so a stop mid-blink does not
        // leave it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById (R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }
    private void expandPlaylist() {
        // The manager receives a template playlist with path, shuffle, repeat and owner through
        // its static setter, plus the four resource array ids and the file name. It is asked to
        // save after expanding and answers with PLAYLIST_EXPANDED, so the refresh indicator starts
        // right away.
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110937.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio110937_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path =
            "Radio110937/radio_playlist_481928_504518_110937";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110937_PlaylistManager.setCurrentPlaylist (expander.build());
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110937_track_files);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110937_track_titles);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110937_track_descriptions);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110937_track_types);
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
            "Radio110937_playlist.json");
        intent.putExtra ("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService (intent);
        updateRefreshProgress();
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. It performs pending auto-play with the same rule as the player connection; when the
     * playlist or the service is missing the requests are kept for later.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter (
                this, this, this, playlist, R.layout.audio_list_row_radio110937);
            recyclerView.setAdapter (adapter);
        } else {
            final PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist (playlist);
            }
        }
        SharedPreferences preferences = getPreferences (MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches (audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending it returns here and leaves autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches (audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack (0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * Receives the playlist manager's results on the main thread through the local broadcast
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = false;
            if ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // Sync is decided against the old playlist, before the new one replaces it: the
                // player is updated only if it had no list or was on this one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches (playlist)) {
                        syncService = true;
                    }
                }
                // A new list gets repeat OFF and the stored shuffle mode, takes over the player's
                // current track and state, is shown, saved and handed to the player; blinking
                // resumes if that player is paused.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio110937_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentTrackInfo (playlist);
                    refreshList();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same as loading except that nothing is saved here, since expansion was asked to
                // save, and the refresh indicator is stopped.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches (playlist)) {
                        syncService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio110937_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentTrackInfo (playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            } else if ("com.fenvanix.texasusa.Radio110937.PlaylistManager.broadcast.ERROR".equals (action)) {
                String statusString =
                    intent.getStringExtra ("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name;
                    // only an expansion error changes the UI by stopping the refresh indicator.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf (statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * If the refresh menu item does not exist yet, refreshInProgress remembers the request and
     * onCreateOptionsMenu applies it; otherwise the item's action view is expanded and nothing
     * stays deferred.
     */
    private void updateRefreshProgress() {
        boolean deferUpdate = refreshItem == null;
        if (!deferUpdate) {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
        }
        refreshInProgress = deferUpdate;
    }
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
        }
        refreshInProgress = false;
    }
    /**
     * Every loaded or expanded playlist starts with repeat OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals (action)) {
                String stateString =
                    intent.getStringExtra ("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra ("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf (stateString)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText());
                        }
                        updateControls (true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTime ("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls (true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls (false);
                        startBlinking();
                        break;
                    }
                    // Stopped resets progress, shows play and blanks the title, except when it
                    // already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updateControls (false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals (getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Any state change redraws the rows so their playing, paused or stopped marks
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals (action)) {
                int seekPosition =
                    intent.getIntExtra ("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress (seekPosition);
                    setCurrentTime (TimeFormatter.format (seekPosition));
                } else {
                    setCurrentTime (TimeFormatter.format (seekPosition));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String nowPlayingText =
                intent.getStringExtra ("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while stopped is
                // blanked unless the title already reads no_track; for example statusText "Song A"
                // gives "", while statusText equal to no_track keeps the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString (R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals (getString (R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle (nowPlayingText);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals (action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals (action)) {
                String errorText =
                    intent.getStringExtra ("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle (errorText);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received and left without any action.
            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals (action)) {
            } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals (action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Stores the pending request. Without storage permission, a rationale dialog comes first when
     * the system asks for one, and the request uses the sound type (1, 2 or 3) as its code so
     * onRequestPermissionsResult can map the answer back. With permission already granted the
     * sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission (int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission (this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog (getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions (
                                        Radio110937.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
            );
            } else {
                ActivityCompat.requestPermissions (
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1: {
                    setRingtone (track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone (track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone (track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * TYPE_ALARM is checked before the switch; any type other than alarm, ringtone or notification
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString (resId);
    }
    /**
     * Needs mounted external storage, a valid index and a loaded playlist; refuses live streams
     * and refuses ringtones on non-phone devices. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type, and reports back through broadcasts that
     * SetRingtoneReceiver handles.
     */
    private void setRingtone (int track, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals (externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex (track)) {
                    item = playlist.getItem (track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText (this,
                            getString (R.string.unable_to_set_live_stream,
                                getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                    } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !isPhone()) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra ("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService (intent);
                    }
                } else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText (this, 
                getString (R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
    }
    // Carries the player's current track and state over into the newly loaded playlist.
    private void mergeCurrentTrackInfo (Playlist newPlaylist) {
        // Without a player or a new list there is nothing to merge; a player with no playlist
        // simply receives the new one.
        if (audioService == null || newPlaylist == null) return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            // If the player's playlist is not the new instance itself, the new list must be
            // the same list as the player's. Otherwise the player is left untouched.
            if (oldPlaylist != newPlaylist) {
                if (!oldPlaylist.matches (newPlaylist)) {
                    return;
                }
                // The old index is kept while the item at that index still equals the player's
                // current item. Otherwise the current item is looked up in the new list by value,
                // then by uri. Example: old index -1 and player on uri "b.mp3" found at position 2
                // by uri makes 2 the new current index.
                int currentIndex = oldPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame (oldPlaylist.getItem (currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf (currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOf (currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's cursor unchanged.
                if (newPlaylist.isValidIndex (currentIndex)) {
                    newPlaylist.setCurrentIndex (currentIndex);
                }
            }
            // The new list takes the player's playback state, so the rows show it as playing or
            // paused.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist (newPlaylist);
        audioService.playerType = 3;
    }
}
