/*
 * Runs a radio-style audio screen that lists a playlist in a RecyclerView, drives a bound
 * AudioService for playback and an AudioCacheService for downloads, and keeps its on-screen
 * controls in step with both. onCreate either builds the playlist straight from resource arrays or
 * asks Radio110957_PlaylistManager to load or expand a saved JSON file. The manager replies
 * through local broadcasts, which replace the playlist, hand it to the service and rebuild the
 * adapter. onStart binds both services and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Playback changes come back through AudioServiceReceiver, which
 * updates the title, elapsed time, play/pause buttons and the pause blink, while context-menu
 * groups route per-track actions such as sharing, sound setting, downloads and the track info
 * dialogs.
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

import com.fenvanix.texasusa.CacheItem.CacheState;
import com.fenvanix.texasusa.Playlist.AdvanceReason;
import com.fenvanix.texasusa.Playlist.PlaylistLoadMode;
import com.fenvanix.texasusa.Playlist.RepeatMode;
import com.fenvanix.texasusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio110957 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * getEventName lowercases this and appends "_event", so the name it builds is "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";

    /**
     * Ids for the two managed dialogs. DIALOG_GETTING_TRACK_INFO is a progress dialog, and
     * preparing it starts the fetch whose result later opens DIALOG_TRACK_INFO with the fetched
     * text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity's own preferences (getPreferences), written by savePlaybackState.
     * setupAdapter reads the list index back to restore the scroll position after a reload or
     * refresh.
     */
    private static final String LIST_INDEX_PREF_NAME = "listIndex";
    private static final String PLAYER_STATE_PREF_NAME = "playerState";
    private static final String CURRENT_TRACK_PREF_NAME = "currentTrack";
    /**
     * Bundle key for the info dialog's scroll offset, so a recreated dialog reopens its
     * description at the same place.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys in the named preferences file from getPrefs, written by setPlaylistMode and
     * setRepeatMode each time the user changes a mode.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
    /**
     * Bundle key that carries refreshPending across recreation, so a refresh spinner requested
     * before the menu existed is still shown by the new instance.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File name handed to the playlist manager for every load, save and expand request, and to the
     * reload intent attached to download-and-play.
     */
    private static final String PlaylistFilename = "Radio110957_playlist.json";

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Last text put in the track title. It is kept even when the title view cannot be found, saved
     * in the bundle, and compared with the no_track string in several places to decide whether the
     * title should be blanked.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks, menu actions and broadcasts can
     * run before binding completes, so nearly every playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The list the adapter shows. It may be replaced by the service's own matching instance or by
     * a list the manager loaded or expanded, so the code compares lists with matches() instead of
     * by reference.
     */
    private Playlist playlist;
    private CacheServiceHolder pendingLoad;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * -1 means the accent color has not been looked up yet.
     */
    int accentColor = -1;
    /**
     * Contents of the info dialog, filled by applyTrackInfo or by the TrackInfoTask callback and
     * saved in the bundle, so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity knows
     * a fetch was interrupted, and it is cleared as soon as a result or failure is handled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; its OK button and cancel both reset it, and onCreate
     * uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream's uri by isTrackInfoChanged; a match skips the stream request and
     * shows the dialog without stream statistics. It is restored from and saved to the bundle.
     */
    volatile String lastBadHtml;

    /**
     * serviceBindPending stops onStart from starting a second bind while one is still outstanding.
     * onStop clears it only together with a completed binding.
     */
    private boolean retainingInstance, serviceBound, serviceBindPending, cacheServiceBound;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service exist. The
     * share and sound flags decide which menu entries and context actions are offered.
     */
    private boolean autoPlayPending, shareMenuShown = true, shareEnabled = true, alarmSoundEnabled;
    private boolean ringtoneEnabled, notificationSoundEnabled, needRefreshAction;
    /**
     * playlistIsExpandable selects the manager-backed path in onCreate, onRestart and onStop.
     * refreshPending records a spinner request made while refreshMenuItem was still null.
     */
    private boolean playlistIsExpandable, refreshPending;
    /**
     * Toggled by every blink tick; its value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible;
    private int lastRotation = -1, currentColor = -536870913, currentAccentColor = -536870913, toolbarColor;
    /**
     * permissionRequestCode holds the sound group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType holds the track index while a permission prompt is open; -1 in both
     * means nothing is pending. autoPlayTrack is the launch intent's track index, -1 for none.
     */
    private int autoPlayTrack = -1, permissionRequestCode = -1, pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so each new message goes into the same Toast.
     */
    private Toast toast;
    /**
     * Null when the menu has not been built yet or the refresh item was removed; updateRefreshMenu
     * and hideRefreshProgress act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created on the thread that constructs the activity, so posts from the fetch callbacks run on
     * the UI thread, where dialogs may be removed and shown.
     */
    private final Handler mainHandler = new Handler();

    // Toggles the visibility of the elapsed time text while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The current blinkVisible value is applied before it flips, so successive ticks
            // alternate between visible and invisible. stopBlink forces the text visible again in
            // case a tick left it hidden.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // With no service there is nothing to read and nothing is rescheduled, which also ends
            // the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, while the text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reschedules itself only while the service is playing, so a pause or stop
                    // ends the one-second loop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio110957.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the loop only updates the time text and reschedules itself
                // through timeCurrentView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio110957.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Binding callback for AudioService. On connect it stores the service, syncs the controls,
     * reconciles this screen's playlist with the service's, and uses up any auto-play request left
     * by onCreate.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can still be null after this, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it compares the service with the
            // playlist this screen already had.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service has no list yet, so it gets this one without starting playback. If
                // playlist.matches(serviceList), the service's instance is adopted instead. Both
                // then share one object, and the adapter is switched to it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Update the list's dataset from the service
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on a different list.
                // For example, paused on this same list gives false, leaving that paused track
                // alone, and playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track chosen by the launch intent takes priority over the start-at-0 request.
                // Both flags are cleared whether or not playback starts, and setupAdapter runs the
                // same check, so whichever of the two first sees both the playlist and the service
                // handles the request, and playback is attempted at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: it selects the shared cache file, loads this
     * screen's own cache file, then starts a CacheSyncTask that reconciles cache entries with the
     * files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // selectCache runs before loadCache, and the sync task starts only after both, so it
            // works on the entries just loaded.
            String cacheFileName = "audio_cache.dat";
            audioCacheService.selectCache(cacheFileName);
            cacheFileName = "Radio110957_cache.dat";
            audioCacheService.loadCache(cacheFileName);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110957.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingLoad goes with the binding; cacheSyncTask is cancelled in onStop, not here.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts registered in onStart. Everything is ignored unless the
     * service's playlist matches this screen's, so playback started from another list does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is no PlaybackState
                // and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the progress to 0:00, shows play, stops the blink and
                        // blanks the title unless it already shows the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button at once, and
                    // zeroes the progress before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which restarts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes directly from the broadcast extra, defaulting to 0,
                // independent of progressRunnable.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text received while the service is
                // stopped is replaced by an empty title when the title currently shows anything
                // other than no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
     * Handles the playlist manager's replies to this screen's load, expand and save requests, and
     * installs any playlist that arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we just received a loaded playlist but the audio service is pointing at a stale playlist, update
                // the service's reference to the newly loaded one.
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Both modes are read before playlist is replaced, because getPlaylistMode reads
                // the old list; the new list keeps the shuffle setting, and getRepeatMode gives
                // OFF.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the list over through a static field, not through the intent;
                // a null list leaves the screen unchanged.
                Playlist newList = Radio110957_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current index and playback state onto
                    // the new list before setupAdapter shows it and savePlaylist writes it back to
                    // the file.
                    applyPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // updateService was computed against the old list, so a service that followed
                    // this screen before the swap follows the new list too.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update track status
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt by expansion, which also saves the
                // result.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If we just received an expanded playlist but the audio service is pointing at a stale playlist, update
                // the service's reference to the newly expanded one.
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio110957_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh spinner whether or not a list arrived.
                hideRefreshProgress();
            } else if ("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the track title is not touched by an
                // error.
                String statusText = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws if the manager sends a name that is no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion failure needs action here: it ends the spinner started
                        // by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen, which
     * requestWriteSettingsPermission opens with request code 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // If writing settings is now allowed, the chain continues to the storage
                // permission step with the saved group and track index; otherwise the pending
                // request is dropped.
                if (canWriteSettings()) {
                    // Both values must still be set; a cancel elsewhere resets them to -1, which
                    // ends the chain here.
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestSoundPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play first gives this screen's playlist to the service, so the TRACK_INDEX extra
            // refers to this list; with no playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, previous goes through the service. Otherwise only
            // the local cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            // Same rule as previous: the service advances only when it holds this list, otherwise
            // the local cursor moves with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap chooses ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Context actions carry the track index as the item id and the action as the group id, as set
     * up by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        // An id of -1 carries no track index, so the superclass handles the item.
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only when
            // its flag is on. Without the write-settings grant (API 23 and up) that grant is asked
            // for first; requestSoundPermission then checks storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, idx);
                    } else {
                        requestWriteSettingsPermission(1, idx);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, idx);
                    } else {
                        requestWriteSettingsPermission(2, idx);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, idx);
                    } else {
                        requestWriteSettingsPermission(3, idx);
                    }
                }
                break;
            case 4:
                // Shares the selected track's description text as plain text; if that comes back
                // empty, a listening_to text with the app name is shared instead.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 6 records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch from gettingTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        gettingTrackInfo = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 16 and 17 pause or stop only when the service holds this list and idx is
            // valid. The intent carries no index, so the service acts on its own current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download and play: builds a PendingIntent that starts AudioService playback of this
            // track, carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist file, then gives it to the cache
            // service as the autoplay intent for the download.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist trackList = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (trackList != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", trackList.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110957_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio110957_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                        PendingIntent loadPending = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent starts the service with the same uri and
                            // autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            // Group 12 queues a download with autoplay off, by direct call or by intent; live
            // streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with none bound nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Group 19 deletes the track's cached file, directly or through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Group 18 rewinds a track. If the service holds this list and idx is valid, the live
            // position is reset as well; the stored progress for the uri is set to 0 whenever the
            // cache service is bound, and the list redraws after either reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(idx), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(idx), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true even when its
            // action was skipped.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls, restores dialog and refresh state, then gets the playlist either at
     * once from resources or later through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110957_activity_title);

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch intent's track is used only on a fresh start, so recreation after a
            // rotation does not start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio control bar into the stub; if inflation yields nothing, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own id unchanged.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already set, and all three send their clicks
        // to onClick.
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

        // The accent color is looked up once per instance; -1 means not yet looked up.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote. A saved gettingTrackInfo means a fetch was
        // interrupted, which sets the playlist load age limit to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back at once avoids an empty title until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play happens only on a fresh launch that did not come from a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle the list is obtained now; otherwise this screen waits for its
        // broadcast and recomputes expandability only on a fresh start.
        if (!Radio110957_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio110957_track_types,
                    R.array.Radio110957_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved file may be stale; load it unless it is older than the maximum age.
                long maxMilliseconds = showingTrackInfo || showTrackInfo ? 0 : 86400000L;
                // With an info dialog pending the age limit is 0, otherwise 86400000 ms (24
                // hours). PlaylistManagerReceiver handles the PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED reply.
                loadPlaylistIfStale(maxMilliseconds);
            } else {
                // Non-expandable lists are built directly from the resource arrays and shown at
                // once, with no manager request and no saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110957/radio_playlist_481928_504518_110957";
                expander = expander.withResources(this, R.array.Radio110957_track_files, R.array.Radio110957_track_titles,
                        R.array.Radio110957_track_descriptions, R.array.Radio110957_track_types);
                expander.loadMode = PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio110957_track_types,
                        R.array.Radio110957_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion already under way gets its spinner now, or once the menu exists.
            if (Radio110957_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Make sure to use the STREAM volume control (music).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of screen rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the foreground color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. Their contents are filled in onPrepareDialog, which the
     * framework calls each time showDialog opens one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog, so the next request
                // builds a fresh one; with no task running, the cancel changes nothing else.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share stays as an always-visible action only when shareMenuShown; refresh is kept only for
     * manager-backed lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh spinner requested before the menu existed is shown now.
            if (refreshPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the item and service references before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // This screen has no jump to the current track; the item only shows a message.
        if (id == R.id.goto_current_track) {
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent prevIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle items leave handled false, so the superclass also sees them.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (id == R.id.refresh) {
            // Saves the scroll position and current track before a manual refresh, so setupAdapter
            // can restore the position when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.share) {
            // The shared text prefers the service's now-playing title plus its link while the
            // service is active, then the description of this list's current track, then a
            // listening_to text with the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
        }

        if (handled) {
            return true;
        } else {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     * retainingInstance is cleared here and set only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    // An empty or missing title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                // Artist, album, year, shoutcast and description sections follow one rule: a
                // non-empty value shows heading, divider and text, and an empty one hides all
                // three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for gettingTrackInfo. With no item recorded, the progress dialog is
            // removed again on the next main-loop turn, with a failure toast.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                // Live streams request stream statistics unless the uri equals lastBadHtml, in
                // which case the dialog opens without any request.
                if (trackItem.type.isLiveStream()) {
                    if (isTrackInfoChanged(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        StreamInfoTask.ResultListener streamInfoCallback = new Radio110957$15(this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        trackInfoTask = streamInfoTask;
                        String urlName = trackItem.uri;
                        streamInfoTask.execute(urlName);
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = trackItem;
                    // Clears the fetch state at once and posts all dialog and field work to
                    // mainHandler.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                       final String artist, final String year) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty fetched title falls back to the playlist title;
                                        // the shoutcast section is blank for non-stream tracks.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor, with the playlist
                    // folder prefixed when set; for example folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri is fetched remotely by RemoteInfoTask with the same
                        // callback.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackItem.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Radio110957$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups passed by requestSoundPermission, and a grant
     * applies the pending track index as that sound type. The pending values are cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the manager backs the list, returning to the screen expands again after an EXPANDED
     * status, or asks for a load with the 24-hour age limit after a SAVED status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio110957_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is passing state on for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's text and scroll offset, the interrupted fetch item, the refresh
     * flags and the title, so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the last stored value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers receivers for the visible period, then syncs the controls
     * with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending blocks a second bind while one is still outstanding.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop sets it back to null, so repeated
        // onStart calls do not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110957.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected calls it
        // again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the list, cancels the cache pass, unbinds, unregisters, and drops
     * cached views and timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Playlist management
        if (playlistIsExpandable &&
                !Radio110957_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, because savePlaylist replaces the
            // manager's current playlist with this screen's.
            savePlaylist();
        }

        // Cache handling
        if (cacheSyncTask != null) {
            // Cancelled so the background pass stops at its next item check and onPostExecute
            // skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Service management
        if (serviceBound) {
            // Only a completed binding is undone, and serviceBindPending is reset with it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Broadcast Receivers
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

        // Miscellaneous
        trackTitleView = null;
        // With trackTitleView cleared above, seekBar is cleared too so later calls find fresh
        // views; refreshPlaybackUi then rewrites the title, since it does so only when
        // trackTitleView is null.
        seekBar = null;
        if (timeCurrentView != null) {
            // Stops the progress loop; refreshPlaybackUi starts it again after the next onStart.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlink();
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color and leaves the control bar as it is. The text color
     * is applied in either case, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout radioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives theList to the service while keeping the service's place. If the service holds a
     * different but matching list, the current index moves over; if it holds a list that does not
     * match, the method returns without changing the service.
     */
    private void applyPlaylist(Playlist theList) {
        if (audioService != null && theList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (serviceList != theList) {
                    if (!serviceList.matches(theList)) {
                        return;
                    }
                    // Keeps the service list's index when it still points at the service's current
                    // item; otherwise looks that item up in theList, first as an item and then by
                    // uri. Example: the service list's index is 4 but the service plays an item
                    // found at 2 in theList, so theList becomes current at 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !(AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = theList.indexOf(currentItem);
                            if (index == -1) {
                                index = theList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (theList.isValidIndex(index)) {
                        theList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list; savePlaybackState later
                // stores this value.
                theList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(theList);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast gets the new text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * With -1 the foreground comes from the toolbar theme, and if the theme attribute is absent
     * currentColor keeps its previous value. currentAccentColor becomes the theme's secondary
     * color for currentColor, else currentColor itself; the controls are tinted with currentColor.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                currentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarThemeId));
            }
        } else {
            currentColor = textColor;
        }

        currentAccentColor = currentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            currentAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarThemeId), currentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentColor);
        }
        TextView progress = (TextView)findViewById(R.id.time_current);
        if (progress != null) {
            progress.setTextColor(currentColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own file used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index. commit() writes synchronously, before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_NAME, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF_NAME, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, which can be the same object, then
     * stores the mode and shows the toast when text is given.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF_NAME, playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns OFF; lists installed by PlaylistManagerReceiver start with repeat off.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and this list, then stores it; a null or empty toast text
     * shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the manager to load the saved file with the given age limit; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.fenvanix.texasusa.Radio110957.PlaylistManager.action.LOAD", null,
                this, Radio110957_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * True only with the cache service bound and a non-empty name whose mapped path exists on
     * disk.
     */
    private boolean isCachedFile(String path) {
        if (audioCacheService != null) {
            if (path != null && path.length() > 0) {
                String mediaPath = audioCacheService.getItemPath(path);
                File cacheFile = new File(mediaPath);
                if (cacheFile.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends a fetch and opens the info dialog on the main thread; removing the progress dialog
     * first keeps only one dialog on screen.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Records the sound group and track index, then makes sure storage permission is granted
     * before setting the sound. When it is already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestSoundPermission(int ringtoneType, int idx) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = idx;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after OK; cancel, the
            // negative button and any other button clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110957.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The request code is the sound group, which onRequestPermissionsResult reads back
                // to pick the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAudioAsSound(idx, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(idx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues from there with the stored group and index.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int idx) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = idx;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * With stream info the title becomes the item title, two line separators and the song title,
     * e.g. "Station" and "Song" give "Station", a blank line, then "Song". The shoutcast section
     * lists status, listeners, peak, maximum and bitrate, a status of 0 reading offline. Artist,
     * album and year are blanked.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        // Compared by reference with the instance StreamInfo.empty() returns.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this list; in every other case
     * play shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentList = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                isCurrentList = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, plus the uri for linked
     * items, inside the listening_to string. Example: title "Song", album "A", year "1999", no
     * artist gives "Song (A, 1999)". With no title the uri is used, and a null item gives
     * listening_to with an empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String uri = item.uri;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to expand the resource arrays into a full list and save it. A fresh list
     * built with the current shuffle mode is set as the manager's current playlist before the
     * request, and the spinner starts, or is deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.texasusa.Radio110957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio110957_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110957/radio_playlist_481928_504518_110957";
        expander.loadMode = PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110957_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110957_track_files);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110957_track_titles);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110957_track_descriptions);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110957_track_types);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use, later only swaps its list, then restores the saved scroll
     * row. It also applies any pending auto-play under the same rule as onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110957));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX_PREF_NAME, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServiceList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || audioService.isPaused() && !isServiceList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServiceList = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || audioService.isPaused() && !isServiceList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * The manager's current playlist is set before the SAVE request starts, so the service saves
     * this screen's list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110957.PlaylistManager.action.SAVE", null,
                this, Radio110957_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Radio110957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when both exist and the service's list matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * statusText is always recorded, even when the view is not found, so the text reaches
     * onSaveInstanceState.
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
     * The seek bar is looked up again here because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Forces the time text visible after stopping, since the timer may have left it hidden
     * mid-blink.
     */
    private void stopBlink() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * True for a non-null value when lastBadHtml is null or differs from it; null input gives
     * false.
     */
    private boolean isTrackInfoChanged(String html) {
        boolean changed = false;
        String badHtml = lastBadHtml;
        if (html != null && (badHtml == null || !html.equals(badHtml))) {
            changed = true;
        }
        return changed;
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a later menu build does
     * not show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only when the service holds this list. An active service gives the title, when its view
     * is not cached, and the position, and restarts the loop while playing; otherwise the time
     * shows 0:00. The buttons follow isPlaying either way.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing first keeps a single loop running when this method is
                            // called again.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * With no menu yet, refreshPending makes onCreateOptionsMenu show the spinner later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm through SetRingtoneService. It
     * needs mounted external storage, a valid index and a non-live track, and a ringtone also
     * needs telephony; each failure shows its own toast.
     */
    private void setAudioAsSound(int idx, int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Looks the view up lazily and ignores the text when the view is absent.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the list cursor, then asks the service to play idx when the adapter has an item there.
     * trackTitleView is cleared so refreshPlaybackUi writes the new title, and an unbound service
     * is bound with the play intent.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(idx);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", idx);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * With no telephony manager the device counts as capable; PHONE_TYPE_NONE, as on a tablet
     * without a phone radio, does not.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            capable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return capable;
    }

    /**
     * Background pass that brings cache entries for the playlist's tracks in line with the files
     * on disk and with what the service is playing, then redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute(); the background pass reads the activity's fields through it.
         */
        Radio110957 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // allowDownload reflects external storage availability; when it is false every
                // cached file counts as missing.
                boolean allowDownload = NetworkState.isExternalStorageAvailable();
                boolean allowCacheDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the comparison.
                    AudioItem current = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(current);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A track marked downloaded whose file is gone is unmarked. Example:
                            // the user deleted the file, so setItemDownloaded(uri, false) runs and
                            // changed becomes true.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (allowDownload && activity.isCachedFile(cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A DOWNLOADED state without the downloaded flag is settled: the
                                // flag is set if the file exists, else the state drops to NONE.
                                if (itemState == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowDownload && activity.isCachedFile(cacheItem.fileName)) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items are enqueued again when downloads are allowed. A
                            // PLAYING or STREAMING mark on a track that is not the service's
                            // current one on this list becomes STOPPED.
                            if (allowCacheDownloads && itemState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                if (!isServiceList || !isPlaying) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track then gets STREAMING, PLAYING or PAUSED to
                        // match the service; a stopped service leaves it as set above.
                        if (isServiceList && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is reconciled; play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (allowDownload && activity.isCachedFile(cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (itemState == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowDownload && activity.isCachedFile(cacheItem.fileName)) {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Runs on the main thread; the adapter redraws once, only when something changed and
            // the task was not cancelled.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative indexes, which carry no track, are ignored.
     */
    @Override
    public void onItemClick(int idx) {
        if (idx < 0) {
            return;
        }
        playTrack(idx);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as group id and the track index as item id, which
     * onContextItemSelected reads back. An invalid index gives an empty menu; ringtone also needs
     * telephony, and download entries appear only for downloadable, non-live tracks.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int idx) {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, idx, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, idx, 0, R.string.audio_context_menu_download);
                menu.add(13, idx, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, idx, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
