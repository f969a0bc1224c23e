/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download state. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio110942_PlaylistManager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver; syncServicePlaylist then hands the result to the audio service. onStart
 * binds both services and registers three receivers, and onStop saves the playlist before undoing
 * all of that. AudioServiceReceiver and a one-second progressUpdater keep the title, elapsed time,
 * seek bar and play/pause buttons current, but only while the service is playing a playlist that
 * matches this one. Track info, ringtone, share and download actions come from a per-row context
 * menu.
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
import android.content.res.AssetFileDescriptor;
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
 * Receives control-button taps through onClick, row taps through onItemClick, and builds each
 * row's long-press menu in onCreateItemContextMenu, which onContextItemSelected then dispatches by
 * menu group.
 */
public class Radio110942 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist must come from the playlist manager service rather than straight from
     * resources. It is saved in the bundle, so a recreated activity keeps the value while the
     * manager is still busy.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once a
     * first play attempt has been weighed, either when the service connects or when the playlist
     * view is refreshed, whichever has both the playlist and the service first.
     */
    private boolean autoPlayOnStart;
    protected RecyclerView audioList;
    protected LinearLayoutManager listLayoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so showRefreshProgress records
     * a request to expand it that arrives earlier; onCreateOptionsMenu applies it.
     */
    private MenuItem refreshItem;
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh action. It is saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * The item whose info dialog is being prepared, and the AsyncTask fetching its details. Both
     * go back to null when the lookup finishes, fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * The trackInfo fields feed the info dialog (id 2). fillTrackInfo sets them and
     * onSaveInstanceState stores them, so an open dialog can be rebuilt after recreation.
     * trackInfoScrollY restores the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * isNewTrackInfoUrl compares a stream uri against this value. It is saved under the bundle key
     * used in onCreate.
     */
    volatile String lastTrackInfoHtml;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists yet and is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils. Share texts use it to look up
     * the app name.
     */
    int accentColor;
    private int toolbarTextColor;
    private int toolbarAccentColor;
    private int toolbarSwatchColor;
    /**
     * The context-menu group (1, 2 or 3) and the playlist index of a ringtone request. They are
     * carried across the write-settings screen and the storage-permission prompt, and -1 in both
     * means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingRingtoneTarget;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private CacheServiceHolder playbackPoller;
    private Radio110942.SetRingtoneReceiver setRingtoneReceiver;
    private Radio110942.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode;
    private Toast toast;
    private Radio110942.AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * bindRequested stops onStart from binding a second time while a first bind is still waiting
     * for onServiceConnected. onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection serviceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The seek bar and time view are looked up lazily. onStop drops the seek bar so it is found
     * again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flips on each blink tick. True means the next tick shows the time view.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created with the activity, so posted runnables run on that thread after the current call
     * returns. The dialog transitions rely on this.
     */
    private final Handler handler;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int displayRotation;
    /**
     * Playlist index taken from the AutoPlayTrack intent extra, or -1 for none. It outranks
     * autoPlayOnStart and is consumed at the first chance to play.
     */
    private int autoPlayTrack;
    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater;
    
    /**
     * Sets sentinel values (-1 for unresolved colour, no pending request, no rotation and no
     * auto-play index) and builds the two service connections, the blink ticker and the progress
     * updater. All of these capture this activity.
     */
    public Radio110942() {
        super();
        this.accentColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneTarget = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTextColor = -536870913;
        this.toolbarAccentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the audio service binds. It refreshes the controls, reconciles which playlist
        // object the service holds, and then makes at most one auto-play attempt.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder whose serviceRef points at the service. The
                // reference can yield null, and the checks below allow for that.
                Radio110942.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio110942.this.serviceBound = true;
                Radio110942.this.syncPlaybackUi();
                // Re-entering while the service is paused on this playlist starts the blinking
                // time display at once, without waiting for a state broadcast.
                if (Radio110942.this.audioService != null && Radio110942.this.isPlayingThisPlaylist() && Radio110942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio110942.this.startTimeBlink();
                }
                // If the service already holds a non-empty playlist matching ours, its object is
                // adopted so the current index and state reflect live playback. If it holds none,
                // or an empty one, ours is handed over. A non-empty playlist that does not match
                // is left in place.
                if (Radio110942.this.playlist != null && Radio110942.this.audioService != null) {
                    final Playlist servicePlaylist = Radio110942.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio110942.this.playlist.matches(servicePlaylist)) {
                            Radio110942.this.playlist = servicePlaylist;
                            Radio110942.this.audioService.playerType = 3;
                            Radio110942.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)Radio110942.this.audioList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio110942.this.audioService.setPlaylist(Radio110942.this.playlist);
                        Radio110942.this.audioService.playerType = 3;
                        Radio110942.this.audioService.setAutoPlay(false);
                    }
                    // Playing is allowed only when the service is stopped, or when it is paused on
                    // some other playlist. For example, a service paused on this same playlist
                    // gives false, so reopening the screen does not restart it.
                    boolean canAutoPlay = Radio110942.this.audioService.isStopped() || (Radio110942.this.audioService.isPaused() && !Radio110942.this.playlist.matches(Radio110942.this.audioService.getPlaylist()));
                    // An explicit index wins over plain auto-start. Both flags are cleared whether
                    // or not playback began, so a launch makes one attempt at most.
                    if (Radio110942.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio110942.this.playTrack(Radio110942.this.autoPlayTrack);
                        }
                        Radio110942.this.autoPlayTrack = -1;
                        Radio110942.this.autoPlayOnStart = false;
                    }
                    else if (Radio110942.this.autoPlayOnStart) {
                        if (canAutoPlay) {
                            Radio110942.this.playTrack(0);
                        }
                        Radio110942.this.autoPlayOnStart = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio110942.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds. It selects the shared cache file, loads this
        // activity's own cache file, then starts a fresh CacheSyncTask to reconcile cache records
        // with the files on disk and with playback.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio110942.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio110942.this.cacheServiceBound = true;
                Radio110942.this.audioCacheService.selectCache("audio_cache.dat");
                Radio110942.this.audioCacheService.loadCache("Radio110942_cache.dat");
                Radio110942.this.cacheSyncTask = new CacheSyncTask();
                Radio110942.this.cacheSyncTask.activity = Radio110942.this;
                Radio110942.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio110942.this.cacheServiceBound = false;
                // A lost cache connection also drops the playbackPoller reference.
                Radio110942.this.playbackPoller = null;
            }
        };
        // Each tick toggles the time view between visible and invisible. The timer is started
        // while playback is paused, and stopTimeBlink stops it and leaves the view visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio110942.this.timeCurrentView != null) {
                    if (Radio110942.this.blinkVisible) {
                        Radio110942.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio110942.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio110942.this.blinkVisible = !Radio110942.this.blinkVisible;
                }
            }
        });
        // Position -1 means the service has no position. The bar is then set to -1 and the time
        // reads 0:00. The next run is posted on the seek bar if there is one, otherwise on the
        // time view.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio110942.this.audioService != null) {
                    if (Radio110942.this.seekBar != null) {
                        final int position = Radio110942.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110942.this.seekBar.setProgress(position);
                            Radio110942.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Radio110942.this.seekBar.setProgress(position);
                            Radio110942.this.setCurrentTime("0:00");
                        }
                        if (Radio110942.this.audioService.isPlaying()) {
                            Radio110942.this.seekBar.postDelayed(Radio110942.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Radio110942.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110942.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Radio110942.this.setCurrentTime("0:00");
                        }
                        if (Radio110942.this.audioService.isPlaying()) {
                            Radio110942.this.timeCurrentView.postDelayed(Radio110942.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the controls and list, restores saved dialog and refresh state, decides on auto-play,
     * and then either starts a playlist load or builds the playlist at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110942_activity_title);
        // The controls come from a ViewStub. If inflation returns nothing, the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated layout with its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.audioList = (RecyclerView)this.findViewById(R.id.recycler);
        this.audioList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.audioList.setLayoutManager(this.listLayoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // Becomes 1 when a track-info lookup was in progress at the time the state was saved.
        int pendingData = 0;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                pendingData = 1;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is read only on a fresh create, so a rotation does not replay
            // the track.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = (bundle == null && !fromNotification);
        // When the manager service is idle, an expandable playlist is requested from the saved
        // JSON with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day). A fixed
        // playlist is built straight from the resource arrays and shown at once.
        if (!Radio110942_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110942_track_types, R.array.Radio110942_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillisecs = 86400000L;
                // When an info dialog was open or a lookup was pending, a maximum age of 0 is
                // passed instead of one day.
                if (this.showingTrackInfo || pendingData != 0) {
                    maxAgeMillisecs = 0L;
                }
                this.loadPlaylist(maxAgeMillisecs);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110942/radio_playlist_481928_504518_110942";
                final Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio110942_track_files, R.array.Radio110942_track_titles, R.array.Radio110942_track_descriptions, R.array.Radio110942_track_types);
                withResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh create recomputes expandability; a recreated
            // activity keeps the bundled value. If the manager is expanding, the refresh spinner
            // is requested and then shown once the menu exists.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110942_track_types, R.array.Radio110942_track_files));
            }
            if (Radio110942_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read through the window service, named "window". If no display is
        // returned, displayRotation stays at -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110942_activity_title);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves the list scroll position, the playlist's playback state and its current index on each
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }
    
    /**
     * Cancelling the lookup here keeps a late result from posting dialog work into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * read live from the dialog only while it is showing; otherwise the last stored value is
     * written if the dialog view is present, or skipped.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * On return from the stopped state, an expandable playlist is expanded again if the manager
     * last reported EXPANDED, or reloaded with a one-day maximum age if it reported SAVED. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            final PlaylistStatus status = Radio110942_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Binds the audio service with a START intent and the cache service, and registers the three
     * local receivers. Flag 1 is Context.BIND_AUTO_CREATE, which creates a service that is not
     * running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Receivers are registered only when their field is null, and onStop nulls them after
        // unregistering. This keeps one registration per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from whatever service reference is held at this point.
        this.syncPlaybackUi();
    }
    
    /**
     * The playlist is saved first, while the manager is neither saving nor expanding. After that
     * the cache sync is cancelled, both services are unbound, the receivers are removed, and the
     * progress, blink and refresh indicators are stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio110942_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulling the title view makes syncPlaybackUi fetch the now-playing text again on the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopTimeBlink();
        this.hideRefreshProgress();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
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
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown during a
     * lookup. onPrepareDialog fills dialog 2 and starts the lookup for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear the flag, so a later recreation does not reopen
                        // the dialog.
                        Radio110942.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio110942.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup. removeDialog makes the next
                // showDialog(3) build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio110942.this.pendingTask != null) {
                            Radio110942.this.pendingTask.cancel(true);
                            Radio110942.this.pendingTask = null;
                            Radio110942.this.pendingTrack = null;
                            Radio110942.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * rule and text only when the value is non-empty, and hides all three with GONE otherwise. For
     * dialog 3, each time the dialog is prepared a lookup starts for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the no-title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio110942.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The description branch returns once the scroll has been scheduled. The
                        // other branch falls through to the end.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // For a live stream, a uri different from lastTrackInfoHtml starts a
                // StreamInfoTask. The same uri shows the dialog at once with the empty StreamInfo,
                // which fillTrackInfo treats as no metadata.
                if (track.type.isLiveStream()) {
                    if (this.isNewTrackInfoUrl(track.uri)) {
                        this.pendingTrack = track;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio110942$15(this, track));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { track.uri });
                        return;
                    }
                    this.showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = track;
                // The listener clears the pending lookup and shows the file's tags, or the item's
                // title and description alone when they cannot be read.
                final TrackInfoCallback tagsListener = new Radio110942$16(this, track);
                if (track.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String url = track.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // music and uri a.mp3 give music/a.mp3, while a null or empty folder
                        // leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio110942.this.removeDialog(3);
                                    Radio110942.this.fillTrackInfo(track, null);
                                    Radio110942.this.trackInfoScrollY = 0;
                                    Radio110942.this.showingTrackInfo = true;
                                    Radio110942.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a stream nor an asset is read through a RemoteInfoTask
                // given the uri.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagsListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { track.uri });
                return;
            }
            // With nothing to look up, the progress dialog is removed with a toast that no track
            // info was got. This is posted so that it happens after the current showDialog call
            // has finished.
            if (this.handler != null) {
                this.handler.post(new Radio110942$18(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share action is forced into the toolbar with 2, which is MenuItem.SHOW_AS_ACTION_ALWAYS,
     * or removed. The refresh action is kept only when refreshNeeded, and any spinner request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.updateRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Each matched entry sets handled. Shuffle entries leave it false, and repeat entries do so
     * when there is no playlist, so the superclass also gets to see them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                handled = true;
                String shareText = "";
                // With an active service, the share text is the listening_to string with the
                // now-playing text, unless that text is the no-track string, followed by a space
                // and the uri of a linked item. Otherwise the playlist's current item is
                // described. An empty result falls back to the app name.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            // Saves the scroll state, then asks the manager to expand the playlist again. The
            // spinner appears through updateRefreshItem.
            case R.id.refresh: {
                handled = true;
                this.savePreferences();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * -1 means no swatch was found. The control strip then keeps its background while the text
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int textColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * index is the playlist index and becomes every item's id. An invalid index gives an empty menu,
     * and the ringtone entry needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Each entry uses the playlist index as its item id and a group number that
                // onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3
                // alarm, 4 share, 11 to 13 and 19 download actions. Info needs a non-null item.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download, download-and-play, cancel and delete appear only for downloadable items
            // that are not live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Cases that break return true at the end, so a known group whose conditions fail
     * still counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm first need permission to write system settings,
            // from API 23 on. After that, requestRingtonePermission checks storage permission and
            // sets the sound.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
                // reads pendingTrack.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrack = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two request codes are taken from RequestCodes.next(), one for the play
                        // intent and one for the load intent, so the two PendingIntents stay
                        // distinct. The play intent is handed to the cache service to be fired
                        // once the download completes.
                        final int playRequestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110942_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        // The playlist load intent travels inside the play intent so the audio
                        // service can reload this playlist by itself.
                        final Intent loadIntent = Radio110942_PlaylistManager.createLoadIntent(this, "Radio110942_playlist.json");
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, which starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues a plain download without auto-play, through the bound service or
                        // a DOWNLOAD intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Cancelling needs the cache service to be bound; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                    break;
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays a matching playlist and the
                // chosen index is its current one.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    // Resetting position affects the service only for the current item of a
                    // matching playlist. The cached progress is set to 0 in either case whenever
                    // the cache service is bound, and the list is then redrawn.
                    boolean reset = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (reset) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF. Previous and
     * next go to the service while it plays this playlist; otherwise they only move the local
     * cursor and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used when opening the write-settings screen. If access was
        // granted, the stored request goes on to the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneTarget != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingRingtoneTarget);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the context-menu group that asked, 1, 2 or 3, and is mapped to
        // ringtone types 1, 2 and 4. A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        // Pending state is cleared afterwards whether or not permission was given.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneTarget, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneTarget, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneTarget, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneTarget = -1;
    }
    
    /**
     * Compares by matches rather than identity, so a reloaded copy of the same playlist still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Gives radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Appends whichever of artist, album and year are non-empty in brackets, then the uri for
     * linked items. For example, title Song, artist A, no album and year 1999 give Song (A, 1999).
     * An empty title uses the uri alone. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                int hasArtist = 0;
                if (artist != null) {
                    hasArtist = ((artist.length() > 0) ? 1 : 0);
                }
                int hasAlbum = 0;
                if (album != null) {
                    hasAlbum = ((album.length() > 0) ? 1 : 0);
                }
                int hasYear = 0;
                if (year != null) {
                    hasYear = ((year.length() > 0) ? 1 : 0);
                }
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    titleText += " (";
                    if (hasArtist != 0) {
                        titleText += artist;
                        if (hasAlbum != 0) {
                            titleText = titleText + ", " + album;
                        }
                        if (hasYear != 0) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        titleText += album;
                        if (hasYear != 0) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (audioItem.hasLink()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
                text = titleText;
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Called when a lookup completes. The state is cleared at once, and the dialog swap is posted
     * to the handler: remove the progress dialog, fill the fields, reset the scroll, then show
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110942.this.removeDialog(3);
                    Radio110942.this.fillTrackInfo(audioItem, metadata);
                    Radio110942.this.trackInfoScrollY = 0;
                    Radio110942.this.showingTrackInfo = true;
                    Radio110942.this.showDialog(2);
                    Radio110942.this.isNewTrackInfoUrl(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * With metadata, the title gains the stream's current song after a blank line, and the stream
     * block lists online status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are set to empty, so their sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
        String shoutcastInfo;
        // Null, or the very object returned by StreamInfo.empty(), counts as no metadata. In
        // that case only title and description are shown.
        if (metadata != null && metadata != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Checks for the file at the path the cache service gives for this name. It is false without a
     * bound cache service or for a null or empty name.
     */
    private boolean isFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * A null uri counts as not new.
     */
    private boolean isNewTrackInfoUrl(final String url) {
        return url != null && !url.equals(this.lastTrackInfoHtml);
    }
    
    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a different object that matches, the current index is carried over. The service's index is
     * used if it still points at the playing item; otherwise the new list is searched for that
     * item, first by item and then by uri.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A different playlist that does not match is left in the service, and nothing
                    // is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but the item at 4 is no longer the playing
                    // one, so the new list is searched. If nothing is found, the index is -1 and
                    // the new playlist keeps its own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state. When the service has no
                // playlist, the new one is handed over without this step.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Forcing the view visible keeps a stop during the invisible half of a blink from hiding the
     * time.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * The adapter is created on the first call and given the new playlist after that. The list
     * scrolls to the index saved by savePreferences. The auto-play rules match those of
     * onServiceConnected, so whichever of the service and the playlist arrives last performs the
     * single attempt.
     */
    private void refreshPlaylistView() {
        if (this.audioList == null) {
            return;
        }
        if (this.audioList.getAdapter() == null) {
            this.audioList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110942));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.audioList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesService)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayOnStart) {
                final boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchesService)) {
                    this.playTrack(0);
                }
            }
            else {
                return;
            }
            this.autoPlayOnStart = false;
        }
    }
    
    /**
     * A fixed preferences file, separate from the activity's own getPreferences file, that holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * A saved mode name wins. Without one, the playlist's mode is used, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        final String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Applies the mode to both this playlist and the service's playlist, persists it with a
     * synchronous commit, and shows the message only when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110942.PlaylistManager.action.LOAD", null, this, Radio110942_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110942_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    
    /**
     * The playlist reaches the manager through its static current-playlist slot, not through the
     * intent. The slot must be set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110942.PlaylistManager.action.SAVE", null, this, Radio110942_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110942_playlist.json");
        Radio110942_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Seeds the manager with an empty playlist that carries only path and modes, then sends the
     * resource array ids to expand. SAVE_AFTER_EXPANDING asks the manager to save the result, and
     * the refresh spinner is requested.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.texasusa.Radio110942.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110942_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110942/radio_playlist_481928_504518_110942";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio110942_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110942_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110942_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110942_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110942_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110942_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }
    
    private void setCurrentTime(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }
    
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The playlist index is set first. The service is told to play only when the adapter has an
     * item at that index and a service reference exists. Clearing the title view makes
     * syncPlaybackUi fetch the new now-playing text. When unbound, the same intent is used to bind
     * again.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.audioList.getAdapter();
        if (((playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.syncPlaybackUi();
        }
    }
    
    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as a phone, and type 0
     * (PHONE_TYPE_NONE) means no phone radio.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        int stringId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(stringId);
    }
    
    /**
     * Before API 23, writing system settings needs no runtime grant, so this gives true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Records the request, then sets the sound directly if storage permission is already granted.
     * Otherwise it asks, after a rationale dialog when Android suggests one, and uses the group
     * number as the request code so that onRequestPermissionsResult can resume. In the dialog, -1
     * and -2 are the positive and negative buttons.
     */
    private void requestRingtonePermission(final int pendingPermissionRequest, final int pendingRingtoneTarget) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingRingtoneTarget = pendingRingtoneTarget;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio110942.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio110942.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Radio110942.this.pendingPermissionRequest = -1;
                                Radio110942.this.pendingRingtoneTarget = -1;
                                break;
                            }
                            case -2: {
                                Radio110942.this.pendingPermissionRequest = -1;
                                Radio110942.this.pendingRingtoneTarget = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio110942.this.pendingPermissionRequest = -1;
                        Radio110942.this.pendingRingtoneTarget = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
            return;
        }
        switch (pendingPermissionRequest) {
            case 1: {
                this.setRingtone(pendingRingtoneTarget, 1);
                break;
            }
            case 2: {
                this.setRingtone(pendingRingtoneTarget, 2);
                break;
            }
            case 3: {
                this.setRingtone(pendingRingtoneTarget, 4);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneTarget = -1;
    }
    
    /**
     * Opens the system write-settings screen for this package with request code 50, so
     * onActivityResult resumes the request. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingRingtoneTarget) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingRingtoneTarget = pendingRingtoneTarget;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        Radio110942.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio110942.this.pendingPermissionRequest = -1;
                        Radio110942.this.pendingRingtoneTarget = -1;
                        break;
                    }
                    case -2: {
                        Radio110942.this.pendingPermissionRequest = -1;
                        Radio110942.this.pendingRingtoneTarget = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio110942.this.pendingPermissionRequest = -1;
                Radio110942.this.pendingRingtoneTarget = -1;
            }
        });
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * index is a playlist index and type a ringtone type, 1, 2 or 4. External storage must be in the
     * mounted state, and live streams are refused.
     */
    private void setRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio can still set notification and alarm sounds,
                    // but not type 1.
                    if (!this.isPhoneDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * One toast is reused so that quick successive messages replace each other instead of
     * queueing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * -1 means derive the text colour from the toolbar theme. If no theme is set, the previous
     * colour is kept. The accent is the theme's secondary colour against that text. Play, pause
     * and stop icons and both text views are tinted.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
                this.toolbarTextColor = toolbarTextColor;
            }
        }
        else {
            this.toolbarTextColor = toolbarTextColor;
        }
        this.toolbarAccentColor = this.toolbarTextColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), this.toolbarTextColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarTextColor);
        }
        final TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarTextColor);
        }
        final ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service's
     * playlist matches this one.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Does nothing unless the service plays this playlist. The old updater is removed before a new
     * one is posted, so only one one-second chain runs.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                this.setCurrentTime(time);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * When the menu item is not created yet, the flag stays true until onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        this.showRefreshProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.showRefreshProgress = false;
        }
    }
    
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.showRefreshProgress = false;
    }
    
    /**
     * RecyclerView.NO_POSITION (-1) is stored as 0. The playback state name and current index are
     * written only when a playlist exists.
     */
    private void savePreferences() {
        if (this.listLayoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Ignores every broadcast unless the service plays a matching playlist. State changes update
     * the buttons, blink and progress, and the list is redrawn after each one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio110942.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra does not name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio110942.this.audioService != null) {
                            Radio110942.this.setTrackTitle(Radio110942.this.audioService.getNowPlayingText());
                        }
                        Radio110942.this.updatePlayPauseButtons(true);
                        Radio110942.this.stopTimeBlink();
                        if (Radio110942.this.seekBar != null) {
                            Radio110942.this.seekBar.setProgress(0);
                        }
                        Radio110942.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio110942.this.resetProgress();
                        Radio110942.this.updatePlayPauseButtons(false);
                        Radio110942.this.stopTimeBlink();
                        // On stop the title is cleared, unless it already shows the no-track
                        // string.
                        if (Radio110942.this.statusText != null && !Radio110942.this.statusText.equals(Radio110942.this.getString(R.string.no_track))) {
                            Radio110942.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio110942.this.syncPlaybackUi();
                        Radio110942.this.updatePlayPauseButtons(true);
                        Radio110942.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Radio110942.this.updatePlayPauseButtons(false);
                        Radio110942.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio110942.this.audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio110942.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110942.this.seekBar.setProgress(position);
                    Radio110942.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110942.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped is blanked, unless the title shows the no-track string.
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio110942.this.audioService != null && Radio110942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio110942.this.statusText != null && !Radio110942.this.statusText.equals(Radio110942.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio110942.this.getString(R.string.no_track);
                }
                Radio110942.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio110942.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Applies the outcome of load, expand and save requests made to the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is decided before the field is
                // replaced, by comparing against the old playlist. A service without a playlist
                // also qualifies.
                boolean handToService = false;
                if (Radio110942.this.audioService != null && (Radio110942.this.audioService.getPlaylist() == null || Radio110942.this.audioService.getPlaylist().matches(Radio110942.this.playlist))) {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110942.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio110942_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist is adopted with repeat forced OFF and the saved
                    // shuffle mode. It is then synced to the service, shown and saved again, and
                    // the controls are refreshed.
                    Radio110942.this.playlist = currentPlaylist;
                    Radio110942.this.playlist.repeatMode = repeatMode;
                    Radio110942.this.playlist.shuffleMode = shuffleMode;
                    Radio110942.this.syncServicePlaylist(Radio110942.this.playlist);
                    Radio110942.this.refreshPlaylistView();
                    Radio110942.this.savePlaylist();
                    if (handToService) {
                        Radio110942.this.audioService.setPlaylist(Radio110942.this.playlist);
                        Radio110942.this.audioService.playerType = 3;
                    }
                    Radio110942.this.syncPlaybackUi();
                    if (Radio110942.this.audioService != null && Radio110942.this.isPlayingThisPlaylist() && Radio110942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio110942.this.startTimeBlink();
                    }
                }
            }
            else if ("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved copy makes the playlist get built again from resources.
                Radio110942.this.expandPlaylist();
            }
            else if ("com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving here, since the expand request asked
                // the manager to save. The spinner is hidden even when no playlist came back.
                boolean handToService = false;
                if (Radio110942.this.audioService != null && (Radio110942.this.audioService.getPlaylist() == null || Radio110942.this.audioService.getPlaylist().matches(Radio110942.this.playlist))) {
                    handToService = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio110942.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio110942_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio110942.this.playlist = currentPlaylist;
                    Radio110942.this.playlist.repeatMode = repeatMode;
                    Radio110942.this.playlist.shuffleMode = shuffleMode;
                    Radio110942.this.syncServicePlaylist(Radio110942.this.playlist);
                    Radio110942.this.refreshPlaylistView();
                    if (handToService) {
                        Radio110942.this.audioService.setPlaylist(Radio110942.this.playlist);
                        Radio110942.this.audioService.playerType = 3;
                    }
                }
                Radio110942.this.hideRefreshProgress();
            }
            else if (!"com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.texasusa.Radio110942.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Among the error statuses, only ERROR_EXPANDING hides the refresh spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110942.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reconciles each item's cache record with the files on disk and with what the service is
     * playing. It runs in the background, and the list is redrawn only when a record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110942 activity;
        
        @Override
        final protected void onCancelled() {
        }
        
        @Override
        final protected void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.audioList != null) {
                final RecyclerView.Adapter adapter = this.activity.audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        final protected Object doInBackground(final Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    final AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            else {
                // allowed gates the file-presence checks, and queueEnabled gates re-queueing. The
                // loop ends early once the task is cancelled.
                final boolean allowed = NetworkState.isExternalStorageAvailable();
                final boolean queueEnabled = NetworkState.isDownloadAllowed();
                changed = false;
                int i = 0;
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    if (matches) {
                        current = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, AudioItem.empty() stands as the
                        // current item, so sameTrack is false.
                        current = AudioItem.empty();
                    }
                    for (int size = this.activity.playlist.size(); i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is missing, or whose
                                    // storage is unavailable, is marked not downloaded. Example:
                                    // with allowed false, even an existing file is unmarked.
                                    if (!(allowed && this.activity.isFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && this.activity.isFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when downloads are allowed. Any
                                // other item still marked PLAYING or STREAMING is set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item actually playing is marked STREAMING or PLAYING, or PAUSED.
                            // When it is neither playing nor paused, it is skipped and changed is
                            // not set.
                            if (matches && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service reference, only the file checks run; play states are left
                    // as they are.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (allowed && this.activity.isFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowed && this.activity.isFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes results as Object, and
            // onPostExecute casts it back.
            return new Boolean(changed);
        }
    }
}
