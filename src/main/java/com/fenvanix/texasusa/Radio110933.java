/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and cached downloads through a bound AudioCacheService.
 * The playlist is built at once from resource arrays, or, when it can be expanded, loaded or
 * expanded by the playlist manager service, whose broadcasts hand back a playlist that the
 * receiver adopts, syncs with the audio service and shows. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it and saves the playlist.
 * Audio service broadcasts update the title, the elapsed time, the blink timer and the play/pause
 * buttons, and CacheSyncTask brings each item's cache state in line with the files on the device
 * and the track being played. Context menu entries lead to a track-info dialog that fetches
 * metadata in the background, to download and cache actions, and to a permission chain that ends
 * in asking SetRingtoneService to install a track as a tone.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Displays a list of tracks and allows a user to play music.
 */
public class Radio110933 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preference key for saving the list position.
     */
    private static final String LIST_INDEX_PREFERENCE = "listIndex";

    /**
     * Preference key for saving the player's state.
     */
    private static final String PLAYER_STATE_PREFERENCE = "playerState";

    /**
     * Preference key for saving the current track.
     */
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";

    /**
     * Key for saving {@link #showingTrackInfo} to a Bundle
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Key for saving {@link #pendingInfoItem} to a Bundle
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Key for getting an AudioItem's title when saving to a Bundle
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    /**
     * Key for getting an AudioItem's album when saving to a Bundle
     */
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    /**
     * Key for getting an AudioItem's artist when saving to a Bundle
     */
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    /**
     * Key for getting an AudioItem's year when saving to a Bundle
     */
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    /**
     * Key for getting an AudioItem's ICY metadata when saving to a Bundle
     */
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    /**
     * Key for getting an AudioItem's description when saving to a Bundle
     */
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Key for saving {@link #lastBadHtml} to a Bundle
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Key for saving {@link #trackInfoScrollY} to a Bundle
     */
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * Key for saving {@link #refreshPending} to a Bundle
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    /**
     * Key for saving {@link #needRefresh} to a Bundle
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    /**
     * Key for saving {@link #playlistExpandable} to a Bundle
     */
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Key for saving {@link #statusText} to a Bundle
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request code for starting the system settings view, handled in {@link #onActivityResult}
     */
    private static final int SYSTEM_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Dialog IDs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Shown while track metadata is fetched; the fetch itself is started from onPrepareDialog, so
     * the dialog must be shown after pendingInfoItem has been set.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * ID for context menu operations on tracks.
     */
    private static final int TRACK_INFO_ID = 6;
    /**
     * Each context menu entry uses one of these as its group id and the playlist index as its item
     * id, and onContextItemSelected switches on the group; the three tone ids also travel as the
     * runtime permission request code back into onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_ID = 1;
    private static final int SET_NOTIFICATION_ID = 2;
    private static final int SET_ALARM_ID = 3;
    private static final int SHARE_TRACK_ID = 4;
    /**
     * Download and cache entries are added only for downloadable items that are not live streams.
     */
    private static final int KEEP_OFFLINE_ID = 11;
    private static final int QUEUE_DOWNLOAD_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_TRACK_ID = 14;
    private static final int RESTART_TRACK_ID = 15;
    private static final int PAUSE_TRACK_ID = 16;
    private static final int STOP_TRACK_ID = 17;
    private static final int RESET_TRACK_ID = 18;
    private static final int DELETE_FROM_CACHE_ID = 19;

    /**
     * When the AudioService connects, if this isn't negative it's an index into the playlist to automatically play
     * once the service connects.
     */
    private int autoPlayIndex = -1;

    /**
     * An Intent extra holding the index of the track to be played immediately.
     */
    public static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * The tag used for tracking event analytics.
     */
    private static final String ANALYTICS_TAG = "Radio";

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils, and it is passed along when the
     * app name is looked up for share text.
     */
    int appAccentColor = -1;

    /**
     * The items to be played.
     */
    private Playlist playlist;

    /**
     * True only for a fresh launch that did not come from a notification; it is cleared after the
     * first autoplay attempt, whether from the service connection or from refreshList, so a later
     * reconnect does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Flipped on every blink tick to hide and show the elapsed-time text while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * serviceStarting stops onStart from calling bindService again while an earlier bind has not
     * yet connected; onStop clears both flags so the next start binds anew.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /** Which extra context menu features are enabled. */
    private boolean ringtoneAllowed = false;
    /**
     * These flags both decide which tone entries appear in the context menu and are checked again
     * when an entry is chosen.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text written through setTrackTitle; it is saved in the Bundle so a recreated screen
     * shows the same title, and the Stopped handling compares it with the no-track text.
     */
    private String statusText;
    /**
     * One Toast is reused by showToast so that quick taps replace the visible message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * ARGB defaults that applyToolbarTheme overwrites when a theme color or a palette swatch is
     * available.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    private int accentColor = 0xdfffffff;
    /**
     * True between the cache service connecting and onStop unbinding it.
     */
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop so it does not touch
     * data while the screen shuts down.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the thread that builds the activity, which is the main thread, so work posted
     * here from background callbacks runs where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private CacheServiceHolder metadataTask;
    /**
     * The refresh menu item, or null when the menu has not been built or the playlist cannot be
     * refreshed; updateRefreshAction falls back on refreshPending while it is null.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist comes from the playlist manager rather than from resources alone; it
     * decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration change is retaining the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * A spinner that was asked for before the menu existed; onCreateOptionsMenu starts it once the
     * refresh item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action belongs in the options menu at all; it follows
     * playlistExpandable.
     */
    private boolean needRefresh;

    /**
     * The list and its manager; saveListPosition and refreshList use the manager to store and
     * restore the first visible row.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Fields for supporting runtime permissions
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    // Views that update during playback.
    private TextView trackTitleView;
    /**
     * Looked up lazily; onStop sets trackTitleView and seekBar back to null so the next use finds
     * them again, and refreshPlaybackUi uses a null trackTitleView as the cue to rewrite the
     * title.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Our connection to the audio service.
     */
    private AudioService audioService;

    /**
     * Our connection to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through serviceRef, and the result may be null,
            // which the checks below allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI is brought up to date at once so a screen returning to a running service
            // shows its title, time and buttons before any broadcast arrives.
            refreshPlaybackUi();
            // A paused track of this playlist starts the blink at once, since the Paused broadcast
            // was sent before this screen was listening.
            if(audioService != null && Radio110933.this.isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(repeater != null) {
                        repeater.start();
                    }
                }
            }

            // If the service has no playlist it gets ours; if it already holds an equivalent one,
            // this screen adopts the service's instance and points the adapter at it so both share
            // one current index; a different playlist in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Handle requests for autoplay from notifications
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launching Intent wins over the plain autoplay of the
                // first track, and both requests are spent after one attempt even when canAutoPlay
                // was false.
                if(autoPlayIndex >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Our connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The shared cache is selected before this screen's cache file is loaded, and only
            // then does the sync task start, so the task reads a loaded cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110933_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field, so it has to be set before execute.
            cacheSyncTask.activity = Radio110933.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache connection is gone, so the task reference is dropped with it.
            metadataTask = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Our receiver for updates from the audio service
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The receiver we use to receive completion notifications from the ringtone service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Our receiver for updates from the playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick flips the elapsed-time text between visible and invisible; it is started when
     * playback pauses, and the places that stop it also make the text visible again.
     */
    private BlinkTimer repeater = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the service position, shows it in the seek bar and time text, and posts itself again
     * after 1000 ms only while the service reports playing, so the loop ends by itself after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time text
                    // falls back to 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Reposted on the seek bar when there is one, otherwise on the time view
                        // below, so onStop's removeCallbacks on the time view only reaches the
                        // second case.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Dialog-related members.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    /**
     * A private preferences file. It holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        // A private preferences file under a fixed name, so the modes written by setShuffleMode
        // and setRepeatMode persist across launches.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Android initialization.
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up first, since it calls setContentView, and the views looked up
        // below exist only after that.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110933_activity_title);
        // The controls are inflated into the music_controls slot; with NO_ID the inflated root
        // keeps whatever id its own layout declares, and if nothing is inflated the slot is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only while their field is still null, and a click listener is
        // attached to each one found.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter reports
        // changes.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

        // Becomes true when a metadata fetch was in progress before recreation; like an open info
        // dialog, it makes the load below pass 0 instead of a day as the maximum age.
        boolean trackInfoPending = false;
        // A recreated screen restores its dialog, title and refresh-action state before the
        // playlist step below reads them.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = pendingInfoItem != null;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // The track index from the Intent is honored only on a fresh creation, so rotating the
            // screen does not replay the track a notification asked for.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A screen opened from a notification, or recreated, does not autoplay the first track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, the screen either asks it to load the saved playlist
        // or builds the playlist itself; when the manager is busy, no new request is made and its
        // result arrives through PlaylistManagerReceiver.
        if(!Radio110933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110933_track_types, R.array.Radio110933_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in an int before
                // it widens to long.
                long ageInMilliseconds = 24 * 60 * 60 * 1000;
                if(showingTrackInfo || trackInfoPending) {
                    ageInMilliseconds = 0;
                }
                loadPlaylist(ageInMilliseconds);
            } else {
                // No need to load or expand it. Just build it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110933/radio_playlist_481928_504518_110933";
                expander = expander.withResources(this, R.array.Radio110933_track_files, R.array.Radio110933_track_titles,
                        R.array.Radio110933_track_descriptions, R.array.Radio110933_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Are we expandable?
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110933_track_types, R.array.Radio110933_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio110933_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is captured once here.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Set our toolbar and text colors.
        applyToolbarTheme(-1);
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingInfoItem is stored only when present, because onCreate treats its presence as
        // meaning a fetch was under way.
        super.onSaveInstanceState(outState);

        // Save any track info data.
        if(pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view, since trackInfoScrollY is otherwise
        // changed only when the dialog is reset.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

        // Save our refresh action's state
        outState.putBoolean(START_PROGRESS_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Save the text we're showing as the selected track's title
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the view for this activity.
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // Called by the base class to set the layout that onCreate then searches for views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // The player type is read again on every start so a changed preference applies without
        // recreating the screen.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the playback service if we haven't already
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache bind has no starting flag, so a second onStart before the first connection
        // would bind again.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Start receiving updates from the playback service by setting up its Intent filter
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start receiving messages when the ringtone has been set
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receive playlist broadcasts
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever service reference is still held from an earlier connection; the real
        // refresh follows in onServiceConnected.
        refreshPlaybackUi();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a pending ringtone request after returning from the system settings screen.
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen either continues the pending tone
        // request, now to the storage permission step, or drops it if the user still did not allow
        // writing settings.
        switch(requestCode) {
            case SYSTEM_SETTINGS_ACTIVITY_REQUEST_CODE:
                if(canWriteSettings()) {
                    if(pendingRequestType != -1 && pendingRequestIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    // The user has still denied permission to set a ringtone. Unset any pending requests.
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any pending track info task and releases references.
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The metadata task is cancelled with interruption and references are dropped; the
        // services were already unbound in onStop.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clean up any other info
        pendingInfoItem = null;

        // Clean up service resources
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The first visible row, the playback state and the current index are written on every
        // pause so refreshList can scroll back to the same row.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding, which would race with this save.
        if(playlistExpandable && !Radio110933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Don't let our sync process modify our data while we're shutting down
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop receiving updates from the playback service
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop receiving updates from the ringtone service
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving updates from the playlist service
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next use look them up again and makes refreshPlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped and the time text made visible, so a paused screen does not come
        // back half hidden; the progress loop posted on the time view is removed too.
        if(repeater != null && timeCurrentView != null) {
            repeater.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is called only when the activity is being destroyed for a configuration change, so
        // the flag marks that case until onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of screens that count as parents of this one, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" style name.
        return navigationChecker.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TAG;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles screen taps.
     */
    @Override
    public void onClick(View v) {
        // Play hands this screen's playlist to the service, replacing whatever it held, and sends
        // the play action with the playlist's current index, or 0 when there is no playlist.
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop go to the service as start intents whose actions the service
                // itself supplies.
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows it.
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes: SEQUENTIAL becomes SHUFFLE and every
                // other mode becomes SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Received when the user selects an item to play.
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the context menu appropriate for the item selected. {@inheritDoc}
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are built only for a valid index; the track-info entry needs a non-null item,
        // and without one the header falls back on a generic title.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on a device whose TelephonyManager reports a
            // phone type.
            if(ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(SET_NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(SET_ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(SHARE_TRACK_ID, index, 0, R.string.audio_context_menu_share);
            }
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(KEEP_OFFLINE_ID, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(QUEUE_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD_ID, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_FROM_CACHE_ID, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles selections in the context menu. {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry added by this screen carries a playlist index as its item id, so -1 marks an
        // item that is not this screen's and goes to the base class.
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        switch(item.getGroupId()) {
            // Only the item is recorded here; showing the progress dialog triggers
            // onPrepareDialog, which starts the fetch for pendingInfoItem.
            case TRACK_INFO_ID:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if(track != null) {
                        track.type.isLiveStream();
                        pendingInfoItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case SET_RINGTONE_ID:
                // Tone requests first need permission to write system settings; without it the
                // user is sent to the settings screen, and onActivityResult resumes the chain at
                // the storage permission step, which ends in startSetRingtone.
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(SET_RINGTONE_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_ID, itemId);
                    }
                }
                break;
            case SET_NOTIFICATION_ID:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(SET_NOTIFICATION_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_ID, itemId);
                    }
                }
                break;
            case SET_ALARM_ID:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(SET_ALARM_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_ID, itemId);
                    }
                }
                break;
            case SHARE_TRACK_ID:
                // Shares the chosen track's now-playing text as plain text, falling back on
                // "listening to" the app name when that text is empty.
                if(shareAllowed) {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if(track != null) {
                            String nowPlaying = getNowPlayingText(track);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Keep offline wraps a play intent for this track in a PendingIntent, with playlist
            // id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist, so the cache service can start playback once the download finishes.
            case KEEP_OFFLINE_ID:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, because
                        // PendingIntents with the same code and equal intents are treated by the
                        // system as one and would share extras.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if(pl != null) {
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110933_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110933_PlaylistManager.createLoadIntent(this, "Radio110933_playlist.json");
                        intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if(pending != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a download intent carrying the same autoplay
                            // PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queueing downloads the file without autoplay, through the bound service or through a
            // start intent when it is not bound.
            case QUEUE_DOWNLOAD_ID:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Ask the AudioCache service to download the file.
                            intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no start-intent path here.
            case CANCEL_DOWNLOAD_ID:
                if(playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_TRACK_ID:
            case RESTART_TRACK_ID:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so pausing another row does nothing.
            case PAUSE_TRACK_ID:
                // Pauses the currently-playing item
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_TRACK_ID:
                // Stops the currently-playing item
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resetting the current track also rewinds the service; in both cases the stored
            // progress is set to 0 when the cache service is bound, and the list is redrawn only
            // when something changed.
            case RESET_TRACK_ID:
                // Resets the selected item, clearing the service's state first if it's the current one.
                boolean shouldRefreshList = false;
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        shouldRefreshList = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        shouldRefreshList = true;
                    }
                    if(shouldRefreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_FROM_CACHE_ID:
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Ask the AudioCache service to delete the file.
                            intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class, and its answer is returned in place of true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles a Dialog being created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once per id and kept until removeDialog; the info view is
        // kept in a field so onPrepareDialog and onSaveInstanceState can reach its widgets.
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing the dialog clears showingTrackInfo, so a recreated
                                // screen does not bring it back.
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
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates a fresh one whose onPrepareDialog starts a new fetch;
                // nothing happens if no task is running.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Tweaks attributes of a Dialog before it's displayed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time one of these dialogs is shown, including when a managed dialog is
        // restored after recreation, so the info view is refilled from the saved fields each time.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null) {
                        // An empty or null title shows the no-title text instead of a blank line.
                        title.setText((infoTitle == null || infoTitle.length() == 0) ? getString(R.string.track_has_no_title) : infoTitle);
                    }

                    // If it doesn't have an artist, throw away the heading
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(infoArtist != null && infoArtist.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // If it doesn't have an album, throw away the heading
                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(infoAlbum != null && infoAlbum.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // If it doesn't have a year, throw away the heading
                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(infoYear != null && infoYear.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // If it doesn't have ICY info, throw away the heading
                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(infoShoutcast != null && infoShoutcast.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // If it doesn't have a description, throw away the heading
                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(infoDescription != null && infoDescription.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position the dialog had before.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Live streams get stream metadata unless this URL is the last one recorded as
                // having none, which shows an empty result at once; other items are read from an
                // asset file or fetched remotely.
                final AudioItem item = pendingInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if(isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            // Callbacks come from Radio110933$15 and, below, Radio110933$16, built
                            // with this screen and the item.
                            StreamInfoTask.ResultListener callback = new Radio110933$15(this, item);
                            infoTask = new StreamInfoTask(callback);
                            infoTask.execute(new String[] {item.uri});
                        } else {
                            // There's no need to try again since we've already tried and failed
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoCallback callback = new Radio110933$16(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                AssetManager assetManager = getAssets();
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the item's path:
                                // folder "tracks" with uri "a.mp3" opens "tracks/a.mp3", while a
                                // null or empty folder leaves the uri as is.
                                if(folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for instance when it is missing.
                                task.execute(assetManager.openFd(path));
                            } catch(IOException e) {
                                e.printStackTrace();
                                // Give up
                                infoTask = null;
                                pendingInfoItem = null;
                                // The failure result is posted rather than shown here, so the
                                // progress dialog is removed after this preparation has returned.
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new RemoteInfoTask(callback);
                            infoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // No item to get information for; close the dialog with a failure toast.
                    if(handler != null) {
                        // With no item, a Radio110933$18 runnable is posted to the main thread.
                        handler.post(new Radio110933$18(this));
                    }
                }
                break;
        }
    }

    /**
     * Handles option menu creation upon first access.
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is either pinned to the toolbar with its icon or removed from the menu
        // entirely.
        if(shareActionVisible) {
            MenuItem sharePanelItem = menu.findItem(R.id.share);
            if(sharePanelItem != null) {
                sharePanelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(sharePanelItem != null) {
                    sharePanelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharePanelItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a spinner asked for before the
        // menu existed is started now that the item can be found.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed decides whether the base class also sees the item; shuffle choices set the mode
        // and still pass the item on.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean consumed = true;
        switch(item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder, plus the current item's link; without an active service it uses the
                // local current item, and an empty result falls back on the app name.
                String nowPlaying = "";
                if(audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasLink()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first so refreshList can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
            }
        if(!consumed) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone's menu group id, passed through requestRingtonePermission,
        // and maps to tone type 1, 2 or 4, the codes getRingtoneTypeName knows; the pending
        // request is cleared after any result, granted or not.
        switch(requestCode) {
            case SET_RINGTONE_ID:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, 1);
                }
                break;
            case SET_NOTIFICATION_ID:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, 2);
                }
                break;
            case SET_ALARM_ID:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Starts an animation in the refresh action element to indicate to the user we're busy.
     */
    private void updateRefreshAction() {
        // With a refresh item the action view is expanded as a busy indicator; without one the
        // wish is stored in refreshPending for onCreateOptionsMenu.
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops animating the refresh action element if it's still busy.
     */
    private void stopRefreshSpinner() {
        // refreshPending is cleared even when there is no item, so a later menu build does not
        // start a stale spinner.
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void setTrackTitle(String text) {
        // The text is kept even when the view is missing, so onSaveInstanceState still has it.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows a short message, reusing a single Toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single shared Toast gets the new text
        // and is shown again.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     * @param playing whether the playlist is playing.
     */
    private void updateControlVisibility(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist, so playback
        // started elsewhere leaves this screen showing play.
        boolean showPause = playing && isPlaylistActive();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the title, time and controls from the audio service's state.
     */
    private void refreshPlaybackUi() {
        // Nothing is updated while the service is absent or playing another playlist.
        if(audioService != null && isPlaylistActive()) {
            if(audioService.isActive()) {
                // The title is written only after trackTitleView was set back to null, by onStop
                // or playTrack; otherwise broadcasts keep it current.
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the pending updater first means at most one progress loop is ever
                    // queued on the time view.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * The mode goes to the local playlist and the service's playlist, each when present, and its
     * name is committed synchronously under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through its own setter, then the local playlist, and its
     * name is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then from the service, and falls
     * back on SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Send the playlist service an Intent to save the playlist in storage.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist object is handed to the manager
        // through its static setter before the service starts.
        Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110933.PlaylistManager.action.SAVE", null, this, Radio110933_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110933_playlist.json");
        Radio110933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Send the playlist service an Intent to load the playlist from storage.
     * @param ageInMilliseconds the maximum age of the local file before it needs to be refreshed.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        // The manager receives the file name and the maximum age, and replies with a LOADED or
        // NOT_LOADED broadcast that PlaylistManagerReceiver handles.
        Intent loadIntent = new Intent("com.fenvanix.texasusa.Radio110933.PlaylistManager.action.LOAD", null, this, Radio110933_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110933_playlist.json");
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(loadIntent);
    }

    /**
     * Send the playlist service an Intent to expand the playlist.
     */
    private void expandPlaylist() {
        // The manager is seeded with a playlist carrying this screen's path, modes and owner,
        // while the resource arrays travel as ids in the intent; it saves after expanding, and the
        // reply arrives as an EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110933_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110933/radio_playlist_481928_504518_110933";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110933_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110933_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110933_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110933_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110933_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110933_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts, or is marked pending, as soon as the request is sent.
        updateRefreshAction();
    }

    /**
     * Handles refreshing our view of the playlist after it's changed.
     */
    private void refreshList() {
        // Without a RecyclerView there is nothing to refresh; otherwise the adapter is created on
        // first use, or given the new playlist, before the saved row is scrolled into view.
        RecyclerView.Adapter adapter;
        if(recycler == null) {
            return;
        }

        adapter = recycler.getAdapter();
        if(adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110933);
            recycler.setAdapter(adapter);
        } else {
            adapter = recycler.getAdapter();
            if(adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // The row saved by saveListPosition is restored, or row 0 when none was saved.
            int listIndex = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay here uses the same rule as onServiceConnected; when the service is not yet
        // connected, the connection callback runs it instead.
        if(playlist != null && audioService != null) {
            boolean playing;

            // Handle requests for autoplay from notifications
            if(autoPlayIndex >= 0) {
                playing = playlist.matches(audioService.getPlaylist());
                // Autoplay starts a track only when the service reports stopped, or when it is
                // paused on a different playlist. Resuming the screen while our own playlist is
                // paused does not restart it.
                if(audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if(autoPlayOnStart) {
                playing = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Brings a newly loaded playlist in line with the one the audio service is playing and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service; if the service holds an equivalent
        // playlist, the current index and playback state are first copied from the service, and a
        // playlist that does not match returns early without any handoff.
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.prepare();
                if(svcPlaylist != newPlaylist) {
                    if(!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URI, so a track at row 5 that moved to row 3 becomes
                    // index 3.
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Sync the currently-playing track and its index to what the current playback state is
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be found, -1, leaves the new playlist's current index
                    // as it was.
                    if(newPlaylist.isValidIndex(index)) {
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
     * Saves the index of the first visible item in the list.
     */
    private void saveListPosition() {
        // The first fully visible row is stored, or 0 when no row is fully visible, as in an empty
        // list; the playback state and current index are stored only when a playlist exists.
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, listIndex);
                    if(playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether or not the user has a telephony subsystem.
     * @return a value indicating whether or not the user has a telephony subsystem.
     */
    private boolean hasTelephony() {
        // A device is treated as having telephony when no TelephonyManager can be obtained, and
        // otherwise when its phone type is not PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            int phoneType = telephony.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Tells the audio service to play the given track of our playlist.
     * @param index the index of the track to play.
     */
    private void playTrack(int index) {
        // The local index moves first; the track is looked up through the adapter, so nothing is
        // sent to the service until an adapter exists, the index yields an item and the service is
        // connected.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next refreshPlaybackUi write the new track's
            // title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the UI
            // refresh waits for onServiceConnected.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist
     * matches ours.
     */
    private boolean isPlaylistActive() {
        boolean isActive = false;
        if(audioService != null && playlist != null) {
            isActive = playlist.matches(audioService.getPlaylist());
        }
        return isActive;
    }

    /**
     * Returns whether the cache has a file for the given path on the device.
     */
    private boolean isCachedFilePresent(String path) {
        // Null or empty paths count as absent; otherwise the cache service maps the name to a
        // device path and the file's existence is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Handles Intents broadcast by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored while the service plays another playlist, so this screen never
         * shows another screen's state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when our playlist is the one being played
            if(!Radio110933.this.isPlaylistActive()) {
                return;
            }

            if("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state name.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets progress to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if(repeater != null && timeCurrentView != null) {
                            repeater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        if(repeater != null && timeCurrentView != null) {
                            repeater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updateControlVisibility(false);
                        if(repeater != null) {
                            repeater.start();
                        }
                        break;

                    // Stopped resets progress and buttons, stops the blink and blanks the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if(repeater != null && timeCurrentView != null) {
                            repeater.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the seek position reported by the service, and so does the
                // seek bar when it has been found.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track placeholder; while stopped, real text becomes
                // blank instead, matching what the Stopped case leaves in the title.
                String nowPlaying = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Handles completion notifications by the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: loaded or expanded playlists are adopted and synced,
     * a missing saved file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it has none or already plays ours.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist gets repeat off and the current shuffle mode, is synced with
                // the service and shown, and is then written back through savePlaylist.
                Playlist currPlaylist = Radio110933_PlaylistManager.getCurrentPlaylist();
                if(currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    Radio110933.this.refreshList();

                    savePlaylist();

                    if(changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Put the UI in a reasonable state.
                    refreshPlaybackUi();
                    if(audioService != null && Radio110933.this.isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(repeater != null) {
                                repeater.start();
                            }
                        }
                    }
                }
            } else if("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from its sources.
                expandPlaylist();
            } else if("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service if it has none or already plays ours.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currPlaylist = Radio110933_PlaylistManager.getCurrentPlaylist();
                if(currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    Radio110933.this.refreshList();

                    if(changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if("com.fenvanix.texasusa.Radio110933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors change the UI, by stopping the spinner; the status name is
                // mapped to PlaylistStatus with valueOf.
                String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event"; toLowerCase uses the default locale.
        return ANALYTICS_TAG.toLowerCase() + "_event";
    }

    @Override
    protected void onRestart() {
        // On return to an expandable screen, ads refresh and the playlist is expanded again if the
        // manager last expanded it, or reloaded with a one-day maximum age if it last saved it;
        // other statuses do nothing.
        super.onRestart();

        // See if we need to refresh the playlist.
        if(playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio110933_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // Only reload the file if at least a day has passed.
                long ageInMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(ageInMilliseconds);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate uses once the base class reports a
        // delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on the device and the track being played.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it on a
         * worker thread, and onPostExecute redraws the list on the main thread.
         */
        Radio110933 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needRefresh = false;
            if(playlist != null && activity.audioCacheService != null) {
                // Kept files count only while external storage is available, and queued downloads
                // restart only while downloads are allowed.
                boolean keepOfflineAllowed = NetworkState.isExternalStorageAvailable();
                boolean syncQueuedAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean isCurrentItem;
                    AudioItem audioItem;
                    // True when the service plays this playlist; otherwise an empty item stands in
                    // for the current track.
                    boolean isSameItem = activity.playlist.matches(activity.audioService.getPlaylist());
                    if(isSameItem) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so the cancel from onStop ends
                        // the loop promptly.
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String url = item.uri;
                        isCurrentItem = item.isSameAs(audioItem);
                        if(activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A kept file that is gone, or whose storage is unavailable, loses its
                            // downloaded flag; a DOWNLOADED state without the flag gets the flag
                            // when the file exists and is reset to NONE otherwise.
                            if(cacheItem.downloaded) {
                                if(!(keepOfflineAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    needRefresh = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(keepOfflineAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            // Queued items are enqueued again when downloads are allowed; a
                            // playing or streaming mark on any row other than the current track of
                            // this playlist becomes STOPPED.
                            if(syncQueuedAllowed && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                if(!isSameItem || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // Also update the state of the track being played.
                        if(isCurrentItem && isSameItem) {
                            if(activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                if(streaming) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // We can't tell which track is playing, so just sync the items to what we see in the cache.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if(activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if(cacheItem.downloaded) {
                                // A kept file that is still present needs no change and does not
                                // trigger a redraw.
                                boolean pinned = keepOfflineAllowed && activity.isCachedFilePresent(cacheItem.fileName);
                                if(pinned) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = keepOfflineAllowed && activity.isCachedFilePresent(cacheItem.fileName);
                                if(downloaded) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Items in any other state are left alone and do not trigger a
                                // redraw.
                                continue;
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            // Results of a cancelled task are discarded; otherwise the list is redrawn only when
            // the task reported a change.
            if(!isCancelled() && needRefresh.booleanValue()) {
                if(activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color; otherwise the controls bar takes the toolbar color before the
        // accent is applied.
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * Assigns colors to the playback controls, falling back onto the color set in the custom toolbar theme.
     * @param accentColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int accentColor) {
        // -1 asks for the custom toolbar theme's foreground color; without such a theme the accent
        // keeps its previous value, which starts at the field default.
        if(accentColor == -1) {
            // See if we have a custom toolbar theme defined
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, resId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The text color starts as the accent and, under a custom toolbar theme, becomes that
        // theme's secondary variant of the accent.
        textColor = this.accentColor;

        // A custom toolbar theme provides its own variant of the color.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            this.textColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, resId), this.accentColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, and the title and time text take the accent too.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if(imageButton != null) {
            imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if(imageButton != null) {
            imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageButton = (ImageView)findViewById(R.id.stop);
        if(imageButton != null) {
            imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds share text: a titled item gives the title, then any album, artist and year in
     * parentheses, then its link; title "Song" with artist "Band" gives "Song (Band)". An untitled
     * item gives its uri alone, and the result is wrapped in the listening-to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemText = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle == null || trackTitle.length() == 0) {
                trackTitle = item.uri;
                if(trackTitle != null && trackTitle.length() > 0) {
                    itemText = item.uri;
                }
            } else {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if(hasAlbum) {
                        trackTitle += trackAlbum;
                        if(hasArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if(hasYear) {
                            trackTitle += ", " + trackYear;
                        }

                    } else if(hasArtist) {
                        trackTitle += trackArtist;
                        if(hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if(hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                itemText = trackTitle;
                if(item.hasLink()) {
                    if(itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
        }
        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Records the pending request, then asks for storage permission when it is missing, with a
     * rationale dialog when Android suggests one; the answer comes back in
     * onRequestPermissionsResult under requestType as code.
     */
    private void requestRingtonePermission(int requestType, int itemId) {
        // Set up to set the ringtone after permission's been granted
        pendingRequestType = requestType;
        pendingRequestIndex = itemId;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110933.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear any pending request
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear any pending request
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        } else {
            // Storage permission is already held, so the tone is set at once with type 1, 2 or 4,
            // and the pending request is cleared.
            int ringtoneType;
            switch(requestType) {
                case SET_RINGTONE_ID:
                    startSetRingtone(itemId, 1);
                    break;
                case SET_NOTIFICATION_ID:
                    ringtoneType = 2;
                    startSetRingtone(itemId, ringtoneType);
                    break;
                case SET_ALARM_ID:
                    ringtoneType = 4;
                    startSetRingtone(itemId, ringtoneType);
                    break;
                default:
                    break;
            }

            // Clear any pending request
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Explains the need, and on OK opens the system screen for this app's write-settings
     * permission; the result comes back in onActivityResult with
     * SYSTEM_SETTINGS_ACTIVITY_REQUEST_CODE, while cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemId) {
        pendingRequestType = requestType;
        pendingRequestIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_ACTIVITY_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear any pending request
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear any pending request
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    // Returns whether this app may modify the system settings.
    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so only M and later ask
        // Settings.System.canWrite.
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showPermissionDialog(String text, final DialogInterface.OnClickListener buttonCallback,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one callback, which tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request the ringtone-setting service to copy a track to the phone, set it as the selected
     * ringtone, and add it to the user's list of available tones.
     * @param itemId the position of the selected track.
     */
    private void startSetRingtone(int itemId, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid index with an item, and a track that
        // is not a live stream; type 1 also needs telephony. Each failed check shows a toast, and
        // success hands item, folder and type to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        if(!hasTelephony() && ringtoneType == 1) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the tone codes 1, 2 and 4 to their display names; any other code throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Task references are cleared at once, so a late cancel finds nothing to stop; the dialogs are
     * swapped on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog and show the track information in its own dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Without stream info only the item title is shown; otherwise the song title
                    // follows after a blank line, and the status block lists online state,
                    // listeners, peak, maximum and bitrate, with a nonzero status counting as
                    // online.
                    if(info == null || info == StreamInfo.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so those sections are hidden, and the
                    // scroll starts at the top for the new content.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Returns true if we haven't already determined that the URL didn't have any useful meta-data.
    private boolean isNewBadHtml(String url) {
        // False for a null URL; otherwise true unless the URL equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }
}
