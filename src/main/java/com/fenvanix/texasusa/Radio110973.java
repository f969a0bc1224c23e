/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * the Radio110973_PlaylistManager service. The playlist either comes straight from resource arrays
 * in onCreate or from the manager, whose results return as local broadcasts handled by
 * PlaylistManagerReceiver. The fields playlist, audioService and cacheService are shared by every
 * handler and may each be null at any moment, so nearly every path checks them first. onStart
 * binds both services and registers three receivers, and onStop undoes all of it. Auto-play runs
 * once, in setUpPlaylistView or in playerConnection, whichever first finds both a playlist and a
 * connected service.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the row click and row context-menu
 * listener that setUpPlaylistView hands to PlaylistAdapter.
 */
public class Radio110973 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it the activity and the fixed key "material".
     */
    private static final AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Re-reads the string-array resource on each call, so the returned array is a fresh copy
        // from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means the accent color is not resolved yet.
     */
    int accentColor = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts null. It is built from resources in onCreate, replaced by the manager's loaded
     * playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and swapped for the service's own instance
     * in playerConnection when the two match, after which both sides share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack checks it to
     * decide between binding and refreshing the UI.
     */
    private boolean playerBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is on its way; only onStop clears it.
     */
    private boolean playerBindPending = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when cacheConnection connects; the download, cancel and delete menu actions fall back to
     * explicit service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Mirrors the cache binding so that onStart binds once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheServiceHolder pendingInfo;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handlers in
     * onContextItemSelected. With the initial values only sharing is offered; the ringtone,
     * notification and alarm entries appear only if these change.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Chooses the playlist source: true means the manager service builds the playlist, so onCreate
     * loads it, onRestart may reload it and onStop saves it. It survives recreation through the
     * saved bundle.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when no refresh action
     * is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * shows it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info the progress dialog is fetching; saved under CURRENT_DIALOG so a
     * recreated progress dialog can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so it can be cancelled from onDestroy or from the progress
     * dialog's cancel handler.
     */
    TrackInfoTask pendingTask;
    /**
     * True only on a fresh start that did not come from a notification; it asks for track 0 to be
     * played once both playlist and service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; it takes priority over
     * autoPlayPending and is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Background color of the music controls from the toolbar swatch; it stays 0 until a swatch
     * other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Both colors keep this initial value until applyThemeColor overwrites them;
     * toolbarAccentColor is set on every call, toolbarThemeColor only when a color is passed or
     * resolved from the theme.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Track-info texts written by showTrackInfo and read by onPrepareDialog. They are saved in
     * onSaveInstanceState, so the dialog can be filled again after recreation without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text handed to setTrackTitle. It is saved across recreation, and the Stopped handling
     * compares it to the no_track placeholder.
     */
    private String statusText;
    /**
     * Keys for the saved-instance bundle; they must match between onSaveInstanceState and
     * onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Despite its name, this key stores the pending AudioItem, not a dialog id.
     */
    private static final String CURRENT_DIALOG = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_ADVANCED = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    View trackInfoView;
    /**
     * Compared with a live stream's URI in isNewHtml to skip a lookup; volatile, so a write on one
     * thread is seen by reads on others. It is persisted through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track are waiting
     * on a permission or settings answer; -1 means nothing is pending. The type also serves as the
     * runtime-permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts false, so the first blink tick hides the time and the second shows it again.
     */
    private boolean blinkState = false;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Trace: with blinkState false the view is made invisible and the flag flips to
                // true, so the next tick makes it visible again.
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where views may be touched.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110973_activity_title);
        // The controls come from a ViewStub that is replaced by the radio_controls layout; when
        // the stub is missing, no controls are inflated and the button lookups below return null.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id given in its
            // own layout.
            controlsStub.setInflatedId(-1);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and may be null if the inflated layout lacks it; taps on
        // present buttons go to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // data changes need no new layout pass of the parent.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The accent color is resolved once per instance and later used for the app-name fallback
        // in share texts.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // restore becomes true when the track-info dialog was open or an info lookup was pending,
        // and that makes the playlist load below request a max age of 0 instead of a day.
        boolean restore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restore = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(CURRENT_DIALOG);
            if (pendingItem != null) {
                restore = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is honored only on first creation; after recreation autoPlayTrack is -1,
            // so a rotation does not restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification or restored launches do not auto-play track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent, and the
        // result arrives through playlistReceiver, which onStart registers.
        if (Radio110973_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110973_track_types, R.array.Radio110973_track_files);

            // Refresh progress is shown only for expanding, not for plain loading.
            if (Radio110973_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandability is read from the track type and file arrays; the call result picks
            // between the manager path and the direct resource build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110973_track_types, R.array.Radio110973_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked value: on a normal fresh start maxAge is 24 * 60 * 60 * 1000 = 86,400,000
                // ms; with a dialog being restored it is 0. The value is sent as the manager's
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(!showingTrackInfo && !restore ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, using the stored shuffle mode and repeat OFF, and the list is attached
                // at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio110973/radio_playlist_481928_504518_110973";
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio110973_track_files, R.array.Radio110973_track_titles, R.array.Radio110973_track_descriptions, R.array.Radio110973_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setUpPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the foreground color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction clears refreshInProgress once it can expand the item, so the
            // progress is shown only once per request.
            if (refreshInProgress) {
                showRefreshAction();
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a playlist expansion. A playlist built from the path, modes and owner class is handed
     * to the manager through setLoadedPlaylist, then an EXPAND intent carries the resource array
     * ids and asks for the result to be saved to Radio110973_playlist.json. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void reloadPlaylist() {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110973_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio110973/radio_playlist_481928_504518_110973";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Must run before startService so the manager finds this playlist when it handles the
        // EXPAND intent.
        Radio110973_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110973_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110973_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110973_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110973_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110973_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until hideRefreshAction runs on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status or in onStop.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, scrolls to the row saved by savePlaybackState, then tries
     * the one-time auto-play. It is called from onCreate and after every playlist load or
     * expansion.
     */
    private void setUpPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist so the existing
        // adapter and scroll state are kept.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110973));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previously-saved position.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row index written by savePlaybackState; 0 when nothing has been saved yet.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a connected service; without the service the flags
        // stay set and playerConnection handles them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean serviceIsSame = playlist.matches(audioService.getPlaylist());

                // Plays only if the service is stopped, or paused on a different playlist; a
                // paused session of this same playlist is left alone. Example: service paused on
                // this playlist, autoPlayTrack 2, so nothing plays but autoPlayTrack becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing was played, so the request is used only once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean serviceIsSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }


    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The player type 3 is set both on the service field and in the intent extra.
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is asked for track 0.
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // In this branch isPlaylistPlaying guarantees audioService is non-null, so its action
            // is used.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getPlaybackMode, so the stored preference decides which
            // way the toggle goes.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Fallback order: stored PLAYLIST_MODE preference, then the playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        final String storedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which after
     * playerConnection may be the same object, then persists it with a synchronous commit. The
     * options menu passes null, so those calls show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Empty or null messages produce no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, stores it under REPEAT_MODE,
     * and toasts only non-empty messages.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Saves the first fully visible row for setUpPlaylistView, plus the playlist's playback state
     * and current index. It runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, returned when no row is fully visible (for example with an empty list), is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whatever the actual play state;
     * the receivers and UI refresh use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * The text is kept in statusText even when the view is missing, so it survives recreation
     * through the bundle. The view is looked up lazily and cached; onStop and playTrack clear the
     * cache.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the current index, then sends PLAY with the index to the service. If the service is
     * not bound yet, the same intent is used to bind; otherwise the UI is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves even when playback cannot start below, so the list highlight changes
            // anyway.
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The item is taken from the adapter only to check that the row exists; playback needs a
        // connected service.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi fetch the service's now-playing
        // text again.
        trackTitleView = null;
        // playerBindPending is set first so onStart does not bind a second time before the
        // connection arrives.
        if (!playerBound) {
            playerBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; otherwise shows
     * play. Example: the service plays another playlist, so play is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // Items without a track index are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // Writing a sound needs system-settings write access first; without it the
                    // user is sent to the settings screen, and onActivityResult retries.
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsAccess(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsAccess(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsAccess(3, index);
                    }
                }
                break;
            }
            // Shares a plain-text now-playing line for the chosen row through the system chooser.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Stores the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final boolean live = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play is offered only for downloadable items that are not live
                    // streams, matching the menu entries.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The PLAY intent and the playlist-load intent use separate request codes,
                        // since PendingIntents with the same component, action and code share one
                        // instance.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String name = audioItem.title;
                        final Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110973_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", name);
                        }
                        final Intent playlistIntent = Radio110973_PlaylistManager.createLoadIntent(this, "Radio110973_playlist.json");
                        // The nested PendingIntent lets the service reload the saved playlist file
                        // before playing. With flags 0, an existing equal PendingIntent is
                        // returned with its old extras.
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, the auto-play flag and the play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, resultIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without auto-play, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // group just returns true.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            // Both groups start the chosen track.
            case 15: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    final boolean trackIsSame = serviceIsSame && playlist.isCurrentIndex(index);

                    if (trackIsSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
                    final boolean trackIsSame = serviceIsSame && playlist.isCurrentIndex(index);

                    if (trackIsSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // Resets progress. For the playing track it also rewinds the service; for any row
                // the cache progress goes to 0 when the cache service is bound.
                if (audioService != null && playlist != null) {
                    final boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
                    final boolean trackIsSame = serviceIsSame && playlist.isCurrentIndex(index);

                    if (trackIsSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    } else {
                        // Another track and no cache service: nothing to reset, so no redraw.
                        break;
                    }
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Unknown groups go to the superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached through break by the handled groups.
        return true;
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Invalid indexes get an empty menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, according to hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The download entries appear only for downloadable items that are not live streams, the
        // same test the handlers repeat.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_TRACK_INFO_ADVANCED) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            return builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Only with a task running are the item cleared and the dialog removed, so the
                    // next showDialog creates a fresh one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        // Ids other than the two above go to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ADVANCED) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows or hides its heading, divider and text together, so an
                // empty value leaves no empty section behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has been laid out with its
                            // new text, so the saved offset from trackInfoScrollY can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A local copy keeps the item stable while pendingItem is reassigned or cleared below.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                final boolean live = pending.type.isLiveStream();
                if (live) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    // Otherwise the dialog opens with empty stream info.
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        // The task is kept in pendingTask so onDestroy or a dialog cancel can stop
                        // it.
                        final StreamInfoTask streamTask = new StreamInfoTask(new Radio110973$15(this, pending));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                    } else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    pendingItem = pending;
                    final TrackInfoCallback listener = new Radio110973$16(this, pending);
                    // Packaged assets are read through a file descriptor; other URIs go to a
                    // remote lookup.
                    if (pending.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filePath = pending.uri;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio110973$17(this, pending));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{pending.uri});
                    }
                }
            } else {
                // There is nothing to look up, for example after recreation without a saved item,
                // so the progress dialog is closed with a toast that no track info was got.
                if (mainHandler != null) {
                    mainHandler.post(new Radio110973$18(this));
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on the main thread replaces the progress dialog with
     * the info dialog. The title, stream status and description come from the item and info;
     * artist, album and year are emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String statusText = "";
                    // StreamInfo.empty() is compared by reference, so only that instance counts as
                    // having no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        final String CRLF = System.getProperty("line.separator");
                        // Example: item title "Y" and song title "X" give "Y", two line
                        // separators, then "X"; an empty song title leaves just "Y".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + info.getSongTitle() : item.title;
                        // Five lines: online or offline status (offline when status is 0), current
                        // and unique listeners, peak, maximum and bitrate.
                        statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ADVANCED);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI is never new. Any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share line. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", followed by a space and the URI when the item has a link. With no title, only
     * the URI is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String postFix = "";
        if (item != null) {
            final String streamTitle = item.title;
            boolean hasStreamTitle = false;
            if (streamTitle != null && streamTitle.length() > 0) {
                hasStreamTitle = true;
            }
            if (hasStreamTitle) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present ones are joined with ", ".
                postFix = streamTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    postFix += " (";
                    if (hasArtist) {
                        postFix += artist;
                        if (hasAlbum) {
                            postFix = postFix + ", " + album;
                            if (hasYear) {
                                postFix = postFix + ", " + year;
                            }
                        } else if (hasYear) {
                            postFix = postFix + ", " + year;
                        }
                    } else if (hasAlbum) {
                        postFix += album;
                        if (hasYear) {
                            postFix = postFix + ", " + year;
                        }
                    } else if (hasYear) {
                        postFix += year;
                    }
                    postFix += ")";
                }
                if (item.hasLink()) {
                    if (postFix.length() > 0) {
                        postFix += " ";
                    }
                    postFix += item.uri;
                }
            } else {
                // Without a title the URI alone is shared; an empty URI leaves the text empty.
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    postFix = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, postFix);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queuing
     * separate toasts.
     */
    private void showToast(final String toastText) {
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
     * Records the request, then checks storage permission. If it is missing, it asks for it, with
     * an explanation first when the platform recommends one, using the sound type as request code,
     * and returns; onRequestPermissionsResult finishes the work. If granted, it maps the type to a
     * RingtoneManager constant and clears the pending state.
     */
    private void setAsSoundWithPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK asks for the permission; Cancel and back clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio110973.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Types other than 1 to 3 set nothing.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs the checks in order: external storage mounted, valid index, not a live stream, and a
     * phone radio for ringtones. Then SetRingtoneService gets the item, the playlist folder and
     * the type; its answer comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Request code for the settings screen, checked in onActivityResult; it differs from the
     * permission codes 1 to 3.
     */
    private static final int ON_SAVE_SETTINGS_PERMISSIONS = 50;

    /**
     * The same listener serves OK and Cancel; its which argument tells them apart.
     */
    private void showConfirmDialog(final String explanation,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request and, on OK, opens the system screen where this package can be allowed to
     * change system settings; onActivityResult then checks the result.
     */
    private void requestWriteSettingsAccess(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.fenvanix.texasusa"));
                                startActivityForResult(intent, ON_SAVE_SETTINGS_PERMISSIONS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no per-app check, so writing is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has no
        // voice radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ON_SAVE_SETTINGS_PERMISSIONS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindPending) {
            playerBindPending = true;
            final Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Unbound again in onStop, so each start binds afresh.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks pair each registration with the unregistration in onStop.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            final PlaylistStatus status = Radio110973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view so the description reopens at the same
        // place.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(CURRENT_DIALOG, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio110973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        // The time view is made visible again so it does not stay hidden halfway through a blink.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        hideRefreshAction();
    }

    /**
     * The refresh item's action view is expanded to show progress; without a menu item the request
     * is kept in refreshInProgress.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // The menu is not created yet; show progress once it is.
            refreshInProgress = true;
        }
    }

    /**
     * Clears the flag as well, so a later onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Returns early unless the service holds this playlist. While it is active, the title is set
     * (only when the cached view was cleared), the time is set and one-second progress ticks are
     * scheduled if playing. Otherwise the time shows "0:00". The play and pause buttons are
     * updated last.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        // A position of -1 from the service is shown as "0:00".
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps only one progress loop running.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist object is handed to the manager through setLoadedPlaylist, then a SAVE intent
     * names the file; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110973.PlaylistManager.action.SAVE", null, this, Radio110973_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110973_playlist.json");
        Radio110973_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track and state.
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // With no service playlist, the new one is simply installed. Otherwise the new playlist
        // must match the service's, or nothing changes.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at its current item, the item is
                    // looked up in the new playlist, first by item and then by URI. Example: the
                    // service reports index 3 but its current item sits at 5 in the new list, so
                    // index 5 is used; no match gives -1, which leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this same
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110973.PlaylistManager.action.LOAD", null, this, Radio110973_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110973_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Resolves the foreground and accent colors, then tints the play, pause and stop icons and
     * colors the title and time texts.
     */
    private void applyThemeColor(final int color) {
        int foregroundColor = color;
        // With -1 and no toolbar theme, toolbarThemeColor keeps its previous value.
        if (foregroundColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                final int resolvedColor = ThemeUtils.resolveColor(this, themeResId);
                foregroundColor = ThemeUtils.getForegroundColor(resolvedColor);
                toolbarThemeColor = foregroundColor;
            }
        } else {
            toolbarThemeColor = color;
        }
        // The accent starts as the theme color and is replaced by the theme's secondary color when
        // a toolbar theme exists.
        toolbarAccentColor = toolbarThemeColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            final int resolvedColor = ThemeUtils.resolveColor(this, themeResId);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(resolvedColor, toolbarThemeColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarThemeColor);
        }
        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarThemeColor);
        }
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean consumed = true;
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                consumed = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's URI when it has a link. Otherwise the local current item
            // is used.
            if (audioService != null && audioService.isActive()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                final AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            // With nothing to describe, the app name is shared instead.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

        } else if (id == R.id.refresh) {
            // The list position is saved first so setUpPlaylistView can scroll back after the
            // expansion.
            savePlaybackState();
            reloadPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else {
            consumed = false;
        }
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates the seek bar and time text from the service once a second and posts itself again
     * only while playing, on the seek bar if present, otherwise on the time view.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Takes the service from the binder's serviceRef, refreshes the UI, and starts blinking if
     * playback is paused. It then reconciles playlists and runs the one-time auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                // If playback is paused, start blinking the time.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // A service with no or an empty playlist gets this one; a matching one is adopted so
            // both sides share one instance and its current index.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play is allowed when the service is stopped or is paused on a different
                // playlist. After a service with an empty playlist was handed this one, the two
                // match, so a paused service is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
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
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            playerBound = false;
        }
    };

    /**
     * Selects the cache file, loads this activity's cache file, then starts a CacheSyncTask to
     * reconcile cache entries with the playlist.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectCache runs before loadCache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Radio110973_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110973.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingInfo = null;
        }
    };

    private int rotation = -1;

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist.
     * State changes update buttons, blinking and time, then redraw the rows; position updates move
     * the seek bar and time; text changes update the title; errors replace the title with the
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                final int playerType = intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        boolean hasText = false;
                        if (statusText != null) {
                            hasText = true;
                        }
                        if (hasText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so their status follows the player.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. When the player is stopped and
                // the title is something other than the placeholder, the new text is replaced by
                // "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        boolean hasText = false;
                        if (statusText != null) {
                            hasText = true;
                        }
                        if (hasText && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist row's cache entry with the files on
     * storage and, when the player service is known, with its current track. It returns a Boolean
     * that onPostExecute uses to decide whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110973 activity;
        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }
            // Storage and download availability are read once per run and used for every row.
            final boolean cacheOnStorage = NetworkState.isExternalStorageAvailable();
            final boolean wifiConnected = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                final boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, currentItem is AudioItem.empty() and
                // the comparisons below run against it.
                final AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int itemCount = activity.playlist.size();
                // Checked each iteration so onStop's cancel ends the loop early.
                for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            boolean invalidCacheItem = false;
                            // An entry marked downloaded whose file is missing, or whose storage
                            // is unavailable, is marked not downloaded.
                            if (cacheItem.downloaded) {
                                final boolean validCacheItem = cacheOnStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!validCacheItem) {
                                    invalidCacheItem = true;
                                }
                                if (invalidCacheItem) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued entries are enqueued again when downloads are allowed;
                            // PLAYING or STREAMING entries on rows that are not current become
                            // STOPPED.
                            final CacheItem.CacheState status = cacheItem.state;
                            if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!playlistPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row's status comes from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        if (playlistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player only the file checks run; play states are left alone.
                final int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        boolean invalidCacheItem = false;
                        if (activity.cacheService.hasItem(url)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                final boolean validCacheItem = cacheOnStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!validCacheItem) {
                                    invalidCacheItem = true;
                                }
                                if (invalidCacheItem) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnStorage && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Redraws only when a run that was not cancelled changed something and the list still
            // exists.
            if (isCancelled() == false && changed == true && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist becomes the activity's playlist with
     * repeat OFF and the stored shuffle mode, is passed to the service and attached to the list.
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; a service without a playlist counts as matching.
                final boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The playlist is handed over through the manager's static accessor; a null result
                // leaves the current one in place.
                final Playlist loadedPlaylist = Radio110973_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setUpPlaylistView();
                    // The freshly loaded playlist is written back to the JSON file.
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blinking restarts when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is followed by a full expansion.
                reloadPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving again, since the expansion was asked
                // to save its result.
                final boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist loadedPlaylist = Radio110973_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setUpPlaylistView();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110973.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
