/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop buttons that drive a bound
 * AudioService through intents and reflect its state from local broadcasts. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio110962_PlaylistManager, whose
 * replies PlaylistManagerReceiver applies. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service-driven
 * updates arrive only between the two. List-item context actions set ringtones after permission
 * steps, share, show track info from background lookups, and manage cached downloads.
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

public class Radio110962 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the storage key and the playlist file name, so the file name below comes out as
     * "Radio110962_playlist.json".
     */
    static final String ACTION_NAME = "Radio110962";
    static final String PLAYLIST_NAME = "radio_playlist_481928_504518_110962";
    /**
     * Joined with a slash into "Radio110962/radio_playlist_481928_504518_110962"; onCreate and
     * expandPlaylist both give it to the expander as its path, so the static and the expanded
     * playlist share one storage path.
     */
    private static final String PLAYLIST_STORAGE_KEY = ACTION_NAME + '/' + PLAYLIST_NAME;
    /**
     * The one file name sent to the playlist manager for load, save and expand, and given to
     * createLoadIntent for the download-then-play path; changing it in one place only would split
     * saved state.
     */
    static final String PLAYLIST_FILENAME = ACTION_NAME + "_playlist.json";

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each, so both switches must know every id used here.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These three codes do two jobs: they go to requestPermissions as request codes and they sit
     * in pendingRequestCode, and onRequestPermissionsResult and setAsWithPermission map each back
     * to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult; kept
     * apart from 1 to 3 so onActivityResult can tell that return from anything else.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the activity's private preferences; savePosition writes all three, while refreshList
     * reads back only the list position.
     */
    private static final String STATE_CURRENT_LIST_POSITION = "listIndex";
    private static final String STATE_RUNNING = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    private static boolean firstRun = true;

    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy, so it keeps its reference
     * after onStop unbinds; callers test it for null before each use.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null test in onStart is what makes registration happen again after a restart.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connects and cleared on stop or disconnect; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Filled from the cache binder; the context menu download actions use it directly when
     * non-null and otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible period.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description; saved and restored so the reshown dialog
     * scrolls back to it, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; showTrackInfo writes these, onSaveInstanceState saves
     * them and onCreate restores them, so a recreated dialog shows the same content without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null after recreation counts as a pending lookup
     * in onCreate, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the failure path clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isNewHtml compares against; a live-stream item whose uri equals it skips the
     * network lookup and shows empty stream info. Declared volatile so a write on any thread is
     * seen by the UI thread's read; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file arrays describe an expandable playlist; it decides whether
     * the list comes through the playlist manager, whether onStop saves it and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first of
     * onServiceConnected or refreshList that has both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, found in onCreateOptionsMenu only when needRefresh is set; null
     * before the menu exists or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is available, and hideRefreshItem clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog skips filling the dialog while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; it may be replaced by the manager's loaded list or by the
     * service's own instance in onServiceConnected, after which both sides share one object.
     */
    private Playlist playlist;
    private CacheServiceHolder cacheLink;
    /**
     * View references looked up lazily by the helpers below; onStop nulls trackTitleView and
     * seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once from the app's accent color, and it is
     * passed to AppUtils.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Which ringtone action and which list position wait on a permission step; -1 in both means
     * nothing is pending. Despite its name, pendingRequestType holds the list position.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick successive mode changes replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting control colors until applyTheme resolves colors from the toolbar theme or the
     * toolbar swatch.
     */
    private int themeTextColor = -536870913;
    private int themeAltColor = -536870913;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart binds only while both are false, which keeps it from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries built in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected, so an action is offered and run only when its
     * flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each blink step; it drives the elapsed-time view's visibility, not the track
     * title.
     */
    private boolean trackTitleBlink = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as track info
     * results, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display as recorded in onCreate; -1 until then or when no display
     * was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 when absent or when restoring
     * from saved state, and reset to -1 once it has been tried.
     */
    private int autoPlayTrack = -1;

    /**
     * Applies the playlist manager's local broadcasts: a loaded or expanded list replaces the
     * current one, a missing saved list triggers an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old list; a service that has no playlist yet counts
                // as playing this one.
                boolean isAudioPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        isAudioPlaylist = true;
                    }
                }

                // Read from the current list first, since getPlaylistMode prefers the playlist
                // field, so the incoming list keeps the user's shuffle mode; repeat mode is always
                // OFF here.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the list over through a static getter rather than the intent;
                // null means there is nothing to apply and the broadcast is ignored.
                Playlist loadedList = Radio110962_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {

                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before refreshList so the current index already points at the service's
                    // playing track when the rows are drawn.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    // Writes the loaded list back through the manager so the saved file matches
                    // the modes just applied.
                    savePlaylist();

                    if (isAudioPlaylist) {
                        // Repeats the hand-over only when the service had no playlist or was on
                        // this one, so a service holding an unrelated playlist keeps it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the time, buttons and title from the service after the list swap.
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // if this is the current playlist and it's paused, blink the elapsed time
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isAutoplayEnabled();
                }

            } else if ("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing usable was saved, so the list is rebuilt from the resource arrays; the
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, without calling savePlaylist here; expandPlaylist asked
                // the manager to save after expanding.
                boolean isAudioPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        isAudioPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio110962_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {

                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoplayEnabled();
                }

                // Ends the refresh progress whether or not a list arrived.
                hideRefreshItem();

            } else if ("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that matches none.
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the refresh progress; load and save
                            // errors leave the screen as it is.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then either starts the playlist manager
     * or builds a static playlist. Services are not bound yet, so audioService is null here and
     * any playback reconciliation waits for onStart and the service connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110962_activity_title);

        // Inflates the control layout into the stub; with the inflated id set to View.NO_ID the
        // inflated root keeps the id from its own layout. The stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; the null checks let a layout without
        // one of them still start.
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

        // The list is assumed to exist in audio_main; a fixed size lets the RecyclerView skip
        // relayout when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending;

        // restore previously saved state, if it was available
        if (savedInstanceState != null) {
            // A restored bundle means recreation: track info state comes back, and a lookup counts
            // as pending if the dialog was showing or an item was still being fetched.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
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
                // The restored status text is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean launchedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The requested track only counts on a fresh start; on recreation it is forced to -1
            // so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: first launch from the launcher gives true; launch with "fromNotification" true,
        // or any recreation, gives false.
        autoPlayPending = savedInstanceState == null && launchedFromNotification == false;

        // Only starts a new load or build when the manager is not already loading for this screen;
        // otherwise its broadcast will deliver the list.
        if (Radio110962_PlaylistManager.isLoading(this) == false) {

            // Decided from the track type and file arrays; an expandable list goes through the
            // manager, any other is built here from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110962_track_types, R.array.Radio110962_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day; it is 0 when
                // the info dialog was showing or a lookup was pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // static playlist built from the track resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built at once from the file, title, description and type arrays. Since playlist
                // and audioService are both null in onCreate, getPlaylistMode yields SEQUENTIAL
                // here.
                expander.path = PLAYLIST_STORAGE_KEY;
                expander = expander.withResources(this, R.array.Radio110962_track_files, R.array.Radio110962_track_titles, R.array.Radio110962_track_descriptions, R.array.Radio110962_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }

        } else {

            // the playlist manager is still loading for us, so wait for its broadcast
            if (savedInstanceState == null) {
                // On a fresh start the expandability and the refresh item flag are worked out
                // here; a restored bundle already holds both.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110962_track_types, R.array.Radio110962_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is expanding, the progress is requested; the menu does not exist yet,
            // so showRefreshItem only records it in progressWhenReady.
            if (Radio110962_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            // Rotation of the default display is recorded once; a null display leaves
            // displayRotation at -1.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // Passing -1 makes applyTheme derive the text color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the manager service to load the saved list; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver only sees while registered between
     * onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110962.PlaylistManager.action.LOAD", null, this, Radio110962_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the control background as it is; any other value paints the
        // control bar to match the toolbar.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color then replaces the theme-derived one.
        applyTheme(textColor);
    }

    /**
     * Resolves the control color and tints the play, pause and stop icons and the title and time
     * text with it. With -1 the color comes from the toolbar theme, and if that theme id is 0
     * themeTextColor keeps its previous value. The secondary color falls back to the text color
     * when no theme is found.
     */
    private void applyTheme(int textColor) {

        // choose appropriate control colors
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeResId));
                themeTextColor = textColor;
            }
        } else {
            themeTextColor = textColor;
        }

        themeAltColor = themeTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeResId), themeTextColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the theme color.
            button.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fixed feature switches for this screen: seeking off, time display on, now-playing text on,
     * autoplay off and repeat OFF. Calls to them elsewhere only return these constants.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoplayEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Writes under the same keys onCreate reads; renaming a key on one side alone loses that piece
     * of state after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // preserve the scroll position when the configuration changes (for example from portrait to landscape).
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is only captured while the dialog shows; otherwise the key is left
            // out and onCreate reads back 0.
            View childView = trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                trackInfoScrollY = childView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //indicator state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        // cancel(true) may interrupt the running lookup, and the pending item is dropped so
        // nothing is resumed later.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playback state at every pause.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the START action carries the player
        // type 3 extra, and BIND_AUTO_CREATE creates the service if it is not running.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while not yet connected; its connection starts
        // the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.fenvanix.texasusa.Radio110962.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Redraws from the service in case it is already connected from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list on every stop unless the manager is already saving it, so edits
        // since loading are kept.
        if (playlistExpandable) {

            if (Radio110962_PlaylistManager.isSaving(this) == false) {

                savePlaylist();
            }
        }

        // A sync still running is cancelled; onPostExecute then skips the redraw.
        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (serviceBound) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again after restart; refreshPlaybackUi also treats a
        // null title view as a sign to rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stops the once-a-second updates and the blinking, and collapses the refresh progress.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        hideRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The SAVE intent carries only the file name; the list itself goes to the manager through the
     * static setLoadedPlaylist, which must be called before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110962.PlaylistManager.action.SAVE", null, this, Radio110962_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio110962_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the top fully visible row, the playback state and the current track index.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) for an empty list or when no
     * row fits fully, and that case is stored as 0. commit writes the preferences before
     * returning.
     */
    private void savePosition() {

        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        // the item at the top of the list's visible area
        int listIndex = firstVisible;
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(STATE_CURRENT_LIST_POSITION, listIndex);
                if (playlist != null) {
                    editor.putString(STATE_RUNNING, playlist.playbackState.name());
                    int index = playlist.getCurrentIndex();
                    editor.putInt(STATE_CURRENT_TRACK, index);
                }

                editor.commit();
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is cast to ServiceBinder and its serviceRef read, so this connection only
            // works with services that return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            // Updates time, buttons and title as soon as the service is known.
            refreshPlaybackUi();

            // if this is the current playlist and it's paused, blink the elapsed time
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: when the service already holds a non-empty matching
            // list, this screen adopts the service's instance; when the service holds none or an
            // empty one, it receives this screen's list.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // the service already holds a playlist
                    if (playlist.matches(servicePlaylist)) {

                        // After this both sides share one object, so index and state changes made
                        // by the service show in the rows.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(isAutoplayEnabled());
                        isAutoplayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    // audio service starting up
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(isAutoplayEnabled());
                }

                isAutoplayEnabled();

                // Autoplay is allowed when the service is stopped, or paused on some other
                // playlist. Example: paused on this very playlist gives false, so reopening the
                // screen does not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlist.matches(audioService.getPlaylist()) == false);
                // An explicit track from the launch intent wins over plain autoplay and is
                // consumed even when playback is not allowed; the return skips the autoPlayPending
                // branch.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {

                    if (canAutoPlay) {
                        // Plain autoplay starts from the first row, index 0.
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file and loads this screen's own cache file, then starts a
            // CacheSyncTask to reconcile cache records with the files on disk and the service's
            // playback.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Radio110962_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio110962.this;
            cacheTask.execute();
            isAutoplayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLink = null;
            isAutoplayEnabled();
        }
    };

    /**
     * Updates the control bar from AudioService broadcasts; every broadcast is dropped while the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra is the name of an AudioService.PlaybackState; valueOf throws for
                // a null or unknown name.
                String sstate = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    case Preparing:
                    {
                        // While preparing, the service's now-playing text becomes the title, the
                        // pause button shows, blinking stops and progress goes back to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    case Stopped:

                        // On stop, progress resets and the play button returns; the title is
                        // cleared unless it already shows the no-track text.
                        resetProgress();

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // refreshPlaybackUi restarts the once-a-second progress updates while
                        // playing.
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    case Paused:

                        // On pause, the play button returns and the elapsed time starts blinking.
                        updatePlayButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's playing or paused mark
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0; with a seek bar both the bar and the time text
                // follow it, otherwise only the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title already shows the
                // no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // once playback has stopped, keep the cleared title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (text != null) {

                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Redraws the control bar from the service, only when it is playing this playlist. A position
     * of -1 shows "0:00". While playing, any pending progress update is removed before a new one
     * is posted 1000 ms later, so at most one runs per view.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.isActive()) {

                // The title is only rewritten when the view reference was cleared, as after onStop
                // or playTrack, so live now-playing text from broadcasts is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }

                setTimeText(timeText);

                boolean playing = audioService.isPlaying();

                if (playing && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            // The buttons follow isPlaying even when the service is not active.
            updatePlayButtons(playing);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {

        // A true argument is turned into false when the service is not on this playlist, so play
        // shows for another playlist. Exactly one of play and pause is visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Looks up the time view lazily and ignores calls while it cannot be found.
     */
    private void setTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Puts the seek bar back to 0, if the layout has one, and the time back to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // toggles the elapsed time on and off while paused
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                // Each run flips the time view: with trackTitleBlink false it hides the time, and
                // the next run shows it again. BlinkTimer repeats the runnable; stopBlinking makes
                // the view visible again.
                currentTimeView.setVisibility(trackTitleBlink ? View.VISIBLE : View.INVISIBLE);
                trackTitleBlink = !trackTitleBlink;
            }
        }
    };

    private BlinkTimer blinker = new BlinkTimer(blinkRunnable);

    private void startBlinking() {
        // Starts the blinker without checking that the time view exists; the runnable itself skips
        // when it is null.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; otherwise it stops the blinker and
        // forces the time visible, so stopping during the hidden phase never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position, shows it and posts itself again 1000 ms later while the
            // service keeps playing, so updates stop by themselves once playback ends. It posts
            // through the seek bar when there is one, else through the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        // A position of -1 shows "0:00".
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio110962.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // currentTimeView is non-null here, because refreshPlaybackUi only posts this
                    // runnable through an existing time view.
                    currentTimeView.postDelayed(Radio110962.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The share item is always shown as a toolbar action with its icon; the refresh item is
        // kept only when needRefresh is set, and a progress request recorded earlier is replayed
        // now that the item exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showRefreshItem() {
        // Expands the refresh item's action view to show progress when the item exists; otherwise
        // it records the request so onCreateOptionsMenu can replay it. Example: called from
        // onCreate before the menu exists, it leaves progressWhenReady true.
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWhenReady = start;
    }

    private void hideRefreshItem() {
        // Collapses the progress if the item exists and always clears the recorded request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the list position and the group id selects the action;
     * onCreateItemContextMenu sets both. Groups 1 to 3 set a ringtone, notification or alarm sound, 4
     * shares and 6 shows track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 is not one of this screen's list positions, so the item goes to the
        // parent.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int contextGroupId = item.getGroupId();

        switch (contextGroupId) {

            case 1:
                // A ringtone, notification or alarm action first needs permission to write system
                // settings; if that is missing the user is sent to the system settings screen and
                // the action resumes from onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;

            case 4:
                // The share text describes the selected item; an empty description falls back to a
                // listening line with the app name. A missing playlist or item shows an error
                // toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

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

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackItem to start the lookup.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // download, then play
                do {
                    // The do-while(false) lets each failed check leave with break. Only
                    // downloadable, non-live items can be downloaded.
                    int whichItem = position;

                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(whichItem);
                    if (audioItem == null || audioItem.isDownloadable() == false || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code from RequestCodes.next();
                    // PendingIntents are matched without regard to extras, so a repeated code with
                    // flags 0 would return an older one carrying the older track index.
                    final int notificationId = RequestCodes.next();

                    final String playUrl = audioItem.uri;

                    String audioTitle = audioItem.title;

                    // The PLAY intent carries the track index, player type, playlist id, the
                    // manager's action prefix and, when present, the title, so it can run after
                    // this screen is gone.
                    Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", whichItem);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110962_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", audioTitle);
                    }

                    Intent loadIntent = Radio110962_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    // A pending load intent for the manager is attached as well, wrapped with its
                    // own fresh request code.
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // started once the download completes
                    PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // The bound cache service downloads directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true and the PLAY PendingIntent starts the cache service.
                    if (cacheService != null) {
                        cacheService.download(playUrl, false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", playUrl);
                        cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();

                } while (false);
                break;

            case 12:
                // queue a download
                do {
                    // Queues a download without autoplay, through the bound cache service or else
                    // a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || audioItem.isDownloadable() == false || audioItem.type.isLiveStream()) {
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri);
                        break;
                    }

                    Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                    startService(cacheIntent);

                } while (false);
                break;

            case 13:
                // stop active/queued download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Plays the chosen row the same way as a tap on it.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause only acts when the service holds this playlist and the position is valid;
                // autoplay is turned off first so the service does not move on by itself.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop follows the same checks as pause and sends the service's stop action.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Resets a track's progress: for this playlist the service position and the cache
                // record are reset, otherwise only the cache record; the rows redraw only when
                // something was reset.
                if (audioService != null && playlist != null) {

                    boolean shouldRefresh = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        shouldRefresh = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        shouldRefresh = true;
                    }

                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the bound cache service, or else through a
                // DELETE intent to AudioCacheService.
                do {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        break;
                    }
                    Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);

                } while (false);
                break;

            default:
                // Any group not handled above goes to the parent; handled groups return true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending action and position, then asks the user to open the system write-settings
     * screen for this package; its return goes to onActivityResult under request code 50. Cancel,
     * back or the negative button clear the pending values.
     */
    private void requestWriteSettingsPermission(int permReqId, int selectedListItemPosition) {
        pendingRequestCode = permReqId;
        pendingRequestType = selectedListItemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Second step of the ringtone actions: checks the storage write permission. Without it, either
     * explains first or requests directly; the pending values are stored beforehand so
     * onRequestPermissionsResult can read the list position. With it, the action runs at once and
     * the pending values are cleared.
     */
    private void setAsWithPermission(int permReqId, int selectedListItemPosition) {

        pendingRequestCode = permReqId;
        pendingRequestType = selectedListItemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the pendingRequestCode field, which holds the same code
                                // that was just stored from the parameter.
                                ActivityCompat.requestPermissions(Radio110962.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permReqId);
            }

        } else {

            // Maps each request code to its RingtoneManager type; an unknown code does nothing.
            switch (permReqId) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsRingtone(selectedListItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsRingtone(selectedListItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setAsRingtone(selectedListItemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or touching outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (M) there is no separate write-settings permission, so the answer is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {

        // If no telephony manager is returned, the GSM default stays and the device counts as
        // having telephony; only PHONE_TYPE_NONE gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int phoneType = TelephonyManager.PHONE_TYPE_GSM;
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
        }

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for the ringtone type, telephony. Only then is SetRingtoneService started with
     * the item, the playlist folder and the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int whichItem, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {

                if (playlist.isValidIndex(whichItem)) {

                    audioItem = playlist.getItem(whichItem);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {

                        // a device without telephony can't have a ringtone
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no sdcard
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here only pass the three known types.
     */
    private String getRingtoneTypeName(int type) {

        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Each code reads only the first grant result and uses pendingRequestType as the list
        // position; a denial does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // pass to parent
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including ones forwarded to the parent.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:

                // On return from the write-settings screen the action continues only if writing is
                // now allowed and both pending values are set; setAsWithPermission stores them
                // again for the storage step.
                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setAsWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

        // Routes control bar clicks; the do-while(false) only serves the early break for a null
        // view.
        do {

            if (view == null) {
                break;
            }

            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from the list's current
                    // index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startAt = 0;
                    if (playlist != null) {
                        startAt = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", startAt);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next step through the service while it plays this playlist;
                // otherwise they only move the list's own index and redraw the rows.
                // isPlayingThisPlaylist guarantees audioService is non-null for the service
                // branch.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // mode counts as OFF, so the next one is ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
        } while (false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        do {

            // Handle item selection
            switch (item.getItemId()) {
                // Share text prefers what the service is playing: a listening line with the
                // now-playing title, unless it is empty or the no-track string, then the item's
                // uri if it has a link. With an idle service the playlist's current item is
                // described; an empty result falls back to the app name.
                case R.id.share: {
                    String text = "";

                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }

                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeNowPlaying(audioItem);
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(intent);

                    result = true;
                    break;
                }

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    result = true;
                    break;

                case R.id.refresh:

                    // Refresh stores the list position first, then rebuilds the playlist from
                    // resources with progress shown.
                    savePosition();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;

                case R.id.goto_current_track:

                    // Always shows the no-current-track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    result = true;
                    break;
                // The shuffle items leave result false, so the parent also receives them after the
                // mode is set.
                case R.id.shuffle_mode_off:
                    Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleOff, null);
                    break;
                case R.id.shuffle_mode_on:
                    Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleOn, null);
                    break;
                case R.id.repeat_mode_off:
                    // Repeat items count as handled only when a playlist exists; otherwise they go
                    // to the parent unchanged.
                    if (playlist != null) {
                        Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatOff, null);
                        result = true;
                        break;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        Playlist.RepeatMode repeatOne = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatOne, null);
                        result = true;
                        break;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        Playlist.RepeatMode repeatAll = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatAll, null);
                        result = true;
                        break;
                    }
                    break;
                default:
                    break;
            }

        } while (false);

        if (result == false) {
            boolean parentResult = super.onOptionsItemSelected(item);
            result = parentResult;
        }

        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getPrefs() {

        // Shared preference file where the shuffle and repeat setters store the chosen mode names.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Prefers the list's own mode, then the service's, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on this screen's list and on the service's list, which may be the same
        // object, then stored and announced when a message is given.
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
        SharedPreferences prefs = getPrefs();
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service through its setter and to the local list directly, then is
        // stored; a null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    private void showToast(String message) {
        // Reuses one toast so a new message replaces the one showing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String describeNowPlaying(AudioItem item) {

        // Builds "title (album, artist, year)" with empty parts left out, then adds the uri when
        // the item has a link, and wraps the whole in the listening_to string. Example: title
        // "Song", artist "Band", year "1999", no album and no link give "Song (Band, 1999)". No
        // title gives the bare uri, and no title and no uri give an empty description that is
        // still wrapped.
        String result = "";

        do {
            if (item == null) {
                break;
            }
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String date = item.year;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    break;
                }
                result = item.uri;
                break;
            }
            result = title;
            if ((album != null && album.length() > 0) || (artist != null && artist.length() > 0) || (date != null && date.length() > 0)) {
                result += " (";
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum) {
                    result += album;
                    if (hasArtist) {
                        result += ", " + artist;
                    }
                    if (hasDate) {
                        result += ", " + date;
                    }
                } else if (hasArtist) {
                    result += artist;
                    if (hasDate) {
                        result += ", " + date;
                    }
                } else if (hasDate) {
                    result += date;
                }
                result += ")";
            }
            if (item.hasLink()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        } while (false);

        String descrip = result;
        result = getString(R.string.listening_to, new Object[]{
                descrip
        });
        return result;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Task and pending item are cleared at once; the dialog work is posted to the UI thread
        // through uiHandler.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";
                    String title = "";
                    String description = item.description;

                    // This compares by identity, so it relies on StreamInfo.empty() returning the
                    // same instance each time.
                    if (result != null && result != StreamInfo.empty()) {

                        // The song title from the stream follows the item title after two line
                        // separators; a blank one leaves just the item title.
                        String crlf = System.getProperty("line.separator");
                        title = result.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + crlf + crlf + title;
                        } else {
                            title = item.title;
                        }

                        String status = "";
                        // A non-zero status gives the online text; the listener and bitrate lines
                        // follow, each after a line separator.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = status;
                        shoutcast += crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        shoutcast += crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        shoutcast += crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        shoutcast += crlf + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {

                        title = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoTitle = title;
                    // Artist, album and year are blanked so their dialog sections hide, and the
                    // scroll offset resets for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {

        // True for a non-null uri that differs from lastBadHtml; a null uri gives false, so the
        // lookup is skipped and empty info is shown.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // Asks the cache service for the path of a cache file name and checks it on disk; with no
        // service or an empty name the answer is false.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // The guard used by most playback UI updates: both the service and the playlist must exist
        // and match.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // brings the service's playlist and the given playlist into step
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service has no playlist, the new list is simply handed over. When it holds a
        // different object that matches, the playing track is found in the new list by the
        // service's index, else by item, else by uri. Example: service index 4 but the track now
        // sits at 2, so indexOf gives 2. A non-matching service list returns with nothing handed
        // over.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {

                        // find the playing track when the index points elsewhere
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes the service's playback state so rows show the right mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Dismisses the info progress dialog and reports that the item could not be found; the
     * constructor argument is not kept.
     */
    private class MissingTrackRunnable implements Runnable {
        private MissingTrackRunnable(Radio110962 audioActivity) {
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Radio110962.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in the background after the cache service connects and brings each playlist item's
     * cache record in line with the files on disk and, when the service is bound, with what it is
     * playing. doInBackground returns true when any record changed, and onPostExecute then redraws
     * the list unless the task was cancelled. It reads the activity's fields from the background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110962 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            boolean changed = false;
            do {
                // Without a playlist or cache service nothing is checked and the result is false.
                if (activity.playlist == null || activity.cacheService == null) {
                    if (activity.playlist != null) {
                        AudioCacheService service = activity.cacheService;
                    }
                    break;
                }

                // With external storage unavailable every cached-file check is false, so each item
                // marked downloaded is reset to not downloaded.
                boolean cacheEnabled = NetworkState.isExternalStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean isMatch = activity.playlist.matches(activity.audioService.getPlaylist());

                    // only the service's own playlist knows which track is playing
                    AudioItem currentItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // When the service is on another playlist, rows compare against
                    // AudioItem.empty() instead of the service's current item.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            // Downloaded items whose file is gone lose the flag; items in the
                            // DOWNLOADED state get the flag if the file exists, or fall back to
                            // NONE if not.
                            if (item.downloaded) {
                                boolean isCached = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (isCached == false) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (isCached) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Uses the state read before the updates above. With downloads
                            // allowed, QUEUED downloadable non-live items are queued again, and
                            // PLAYING or STREAMING marks on rows other than the service's current
                            // track become STOPPED.
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (isMatch == false || isPlayingItem == false) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (isMatch) {
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; any other state leaves it as is.
                            if (isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a bound audio service only the file checks run; playing marks are
                    // left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                boolean isCached = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (isCached == false) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = cacheEnabled && activity.cachedFileExists(item.fileName);
                                if (isCached) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

                result = changed;

            } while (false);

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objectResult) {

            Boolean result = (Boolean) objectResult;
            // Redraws the list only when the sync was not cancelled and reported a change.
            if (isCancelled() == false) {
                if (result) {
                    RecyclerView recyclerView = activity.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays the row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each item's id is the list position and its group selects the action in
        // onContextItemSelected. Track info is only offered for a real item, the ringtone entry
        // also needs telephony, and the download, cancel and delete entries need a downloadable
        // non-live item. An invalid position adds nothing.
        do {

            if (playlist == null) {
                break;
            }

            if (playlist.isValidIndex(position) == false) {
                break;
            }

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }

        } while (false);
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The list index is set even when nothing ends up playing.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so with no adapter nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {

            // The service gets this playlist with autoplay off, then a PLAY intent for the
            // position; clearing trackTitleView makes refreshPlaybackUi rewrite the title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // After onStop the reference can still be set while unbound; the same intent is then
            // used to bind again, and onServiceConnected redraws the UI.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is kept even when the view cannot be found, so it is saved and restored with
        // the instance state.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(titleText);
        }
    }

    void expandPlaylist() {
        // The manager receives a fresh, empty-shell playlist through the static setter plus the
        // four resource array ids and the file name, and saves after expanding; the result arrives
        // as PLAYLIST_EXPANDED. Progress is shown until then.
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110962_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = Radio110962.PLAYLIST_STORAGE_KEY;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio110962_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110962_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110962_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110962_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110962_track_types);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    private void refreshList() {
        // Creates the adapter once and later only swaps its playlist, then scrolls to the position
        // stored by savePosition, defaulting to row 0.
        final RecyclerView rv = recyclerView;
        if (rv == null) {
            return;
        }

        if (rv.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio110962);
            rv.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {

            final int index = settings.getInt(STATE_CURRENT_LIST_POSITION, 0);
            // restore current list position, if it was available
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same autoplay rules as onServiceConnected; whichever runs first with both a playlist and
        // a service consumes the pending values.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && isAudioPlaylist == false)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isAudioPlaylist == false)) {

                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoplayEnabled();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {

            AdManager.refreshAds();

            PlaylistStatus status = Radio110962_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position; OK and cancel both mark the
                // dialog as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds and prepares a new one. Nothing happens when no lookup is
                // stored.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs on every showDialog, and again when a managed dialog is restored after recreation,
        // so the lookup below may start again.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:

                // Filling is skipped when the dialog is not meant to show or its view was never
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {

                    break;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the no-title string; every other section below
                    // is hidden when its text is empty.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                TextView detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setText(trackInfoArtist);
                        detail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setText(trackInfoAlbum);
                        detail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setText(trackInfoYear);
                        detail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setText(trackInfoShoutcast);
                        detail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                detail = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detail != null) {
                        detail.setText(trackInfoDescription);
                        detail.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the description has
                        // its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final Runnable scrollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollRunnable);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detail != null) {
                        detail.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:

                // Starts the lookup for the stored item. Live streams are queried by uri unless
                // isNewHtml rejects it, in which case empty info is shown at once. Other items use
                // an asset or remote lookup; the task is kept in trackInfoTask so it can be
                // cancelled.
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {

                        if (isNewHtml(item.uri)) {

                            gettingTrackItem = item;

                            StreamInfoTask.ResultListener apiCallback = new Radio110962$15(this, item);

                            StreamInfoTask apiClient = new StreamInfoTask(apiCallback);
                            trackInfoTask = apiClient;

                            apiClient.execute(new String[]{item.uri});

                        } else {

                            StreamInfo result = StreamInfo.empty();
                            showTrackInfo(item, result);
                        }

                    } else {

                        gettingTrackItem = item;

                        TrackInfoCallback resultCallback = new Radio110962$16(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && "".equals(folder) == false) {
                                    filename = folder + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                            } catch (IOException e) {
                                // On failure nothing stays pending, and the track is shown with
                                // its own title and description.
                                e.printStackTrace();

                                // On an IOException the task and pending item are cleared and a
                                // runnable is posted to the UI thread.
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio110962$17(this, item));
                                }
                            }

                        } else {

                            RemoteInfoTask coverArtTask = new RemoteInfoTask(resultCallback);
                            trackInfoTask = coverArtTask;

                            coverArtTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        // With no pending item, the progress dialog is removed and a not-found
                        // toast shown.
                        uiHandler.post(new MissingTrackRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared helper with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
