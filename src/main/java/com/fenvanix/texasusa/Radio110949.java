/*
 * Drives a radio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for download state, and it starts Radio110949_PlaylistManager to load, expand and save the
 * playlist. It shows their local broadcasts in the play, pause and stop buttons, the track title,
 * the elapsed-time text and the playlist rows. The activity owns the Playlist shown in the
 * RecyclerView and hands it to the service when playback starts or when the service holds no
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, and
 * download actions fall back to explicit intents when the cache service is not bound. Track
 * details for the info dialog come from background info tasks whose results are posted back
 * through a Handler.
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

/*
 * Main Audio Player activity
 */
public class Radio110949 extends AndromoActivity 
     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Service connection
     */
    private ServiceConnection serviceConnection = 
        new ServiceConnection() { 
            // Runs when the AudioService binding completes. It stores the service, refreshes the
            // controls, restarts the paused-time blink if the service is paused on this playlist,
            // reconciles the two playlists and then performs any pending auto-play. The service
            // object comes from the binder's serviceRef, and every later step checks audioService
            // for null in case get() yields nothing.
            @Override
            public final void onServiceConnected
                (final ComponentName className, final IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder)binder;
                audioService = (AudioService)(serviceBinder.serviceRef.get()); 
                serviceBound = true;
                // Try to sync existing UI after service connects
                updatePlaybackUi();
                // A service paused on this activity's playlist gets the same blinking time cue
                // that the Paused broadcast sets up in AudioServiceReceiver, so the screen looks
                // the same whether it was open or not when playback paused.
                if (audioService != null) {
                    if ((isPlayingPlaylist()) && 
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                // If we haven't yet synced the playlist then do that now
                if ((playlist != null) && (audioService != null)) {
                    // If the service already holds a non-empty playlist that matches ours, the
                    // service's instance is adopted so both sides share one object with its
                    // current index and state. If the service has no playlist or an empty one,
                    // ours is sent to it. A non-empty service playlist that does not match is left
                    // untouched here.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.matches(servicePlaylist)) {
                            // Use copy from the service
                            playlist = servicePlaylist;
                            // The player type value 3 is written wherever this activity hands its
                            // playlist to the service, and it matches the PLAYER_TYPE extra sent
                            // from onStart.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = 
                                (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Send our playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } 
                    // Auto-play may start only when the service is stopped, or when it is paused
                    // on some other playlist; a service paused on this playlist stays paused.
                    // Example: the service is paused on another screen's playlist and this one
                    // arrives fresh, so canAutoPlay is true and playback switches here.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack index wins over the general arrival auto-play.
                    // Both flags are cleared whether or not playback actually started, so a later
                    // reconnect within the same activity does not start playback again.
                    if (autoPlayTrack >= 0) {
                        // Automatically start playing the given track
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        // Automatically start playing when arriving at the activity
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            @Override
            public final void onServiceDisconnected(final ComponentName className) { 
                serviceBound = false;
            }
        };

    /**
     * Service connection to AudioCacheService
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() { 
            // Stores the cache service, selects "audio_cache.dat" and loads
            // "Radio110949_cache.dat" before anything reads cache items, and then starts
            // CacheSyncTask. The task queries this service, so the select and load calls must come
            // first.
            @Override
            public final void onServiceConnected
                (final ComponentName className, final IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder)binder;
                cacheService = (AudioCacheService)(serviceBinder.serviceRef.get());
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadCache("Radio110949_cache.dat");
                // A new sync task is created on every connect; onStop cancels and drops the
                // previous one before unbinding.
                cacheTask = new CacheSyncTask();
                cacheTask.execute();
            }
            @Override
            public final void onServiceDisconnected
                (final ComponentName className) {
                    // Clearing the flag lets the next onStart bind again.
                    cacheBound = false;
                    statusUpdater = null;
            }
        };

    /**
     * Time text blinker
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            // Each tick flips the elapsed-time view between visible and invisible, and
            // blinkVisible holds the state to apply on the next tick. Every place that stops the
            // timer also forces the view VISIBLE, so the text does not stay hidden after a tick
            // that hid it.
            @Override public final void run() { 
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Updates the playback position once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
            // Polls the service position and reschedules itself one second later only while the
            // service reports playing, so the loop ends by itself on pause or stop. When a seek
            // bar is known, the tick is posted through it; otherwise it is posted through the time
            // view. A position of -1 shows "0:00" but is still passed to the seek bar.
            @Override public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setTimeText(TimeFormatter.format(currentPosition));
                        }
                        else {
                            seekBar.setProgress(currentPosition);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted through currentTimeView, which setTimeText looks up when it is null.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
 
    // 
    // Android Lifecycle
    //

    private AudioService audioService;
    /**
     * The bound download-cache service, set on connect. The context-menu download actions and
     * CacheSyncTask call it directly, and most download actions fall back to explicit intents when
     * it is null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not issue a second
     * bindService before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private  boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no requested track; otherwise it holds the AutoPlayTrack extra, which is read only
     * when there is no saved state.
     */
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;

    /**
     * These fields hold the text for the track info dialog. setTrackInfoText fills them, and they
     * are saved and restored across recreation so an open dialog can be rebuilt without a new
     * lookup.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Inflated in onCreateDialog for DIALOG_AUDIOINFO and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View infoView;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000. It is passed as the maximum age
     * when asking the playlist manager to load a saved playlist.
     */
    private static final long MILLISECONDS_IN_24_HOURS = 86400000L;

    /**
     * Builds the controls, restores saved UI state and decides on auto-play. It then either builds
     * the playlist directly from resource arrays or asks the playlist manager to load a saved
     * expanded one. Binding to the services waits for onStart, so a fresh instance has no service
     * here, and auto-play is left to onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Inflate the player controls
        setToolbarTitle(R.string.Radio110949_activity_title);
        // The player controls are inflated into the music_controls stub. NO_ID lets the inflated
        // root keep the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (stubView == null) {
                // Inflate failed
                stub.setVisibility(View.GONE);
            }
        }
        
        // Hook up player events for buttons
        if (playButton == null) {
            // Buttons are looked up once and kept in fields; updatePlayControls reuses the same
            // fields and looks them up again only if they are still null.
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

        // Get playlist view and give it a layout manager
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to the adapter contents do not change its
        // own size, so the frequent notifyDataSetChanged calls do not relayout the container.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 is the "not yet computed" marker, so the accent colour is fetched once per instance.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // gettingTrackInfo records whether the info dialog was open or a lookup was running before
        // recreation; it selects the playlist load age below.
        boolean fromNotification = false;
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState under the same keys. gettingTrackInfo
        // becomes true when the info dialog was showing or a saved info item shows that a lookup
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects and reports the
            // current text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh spinner that was pending, and whether the refresh action is needed,
            // survive recreation so onCreateOptionsMenu can restore them.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; on recreation it is forced to -1
            // so that, for example, a rotation does not restart the chosen track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the app's own navigation gives true; a launch with
        // fromNotification=true, or any recreation, gives false.
        autoPlayPending = ((savedInstanceState == null) && (fromNotification == false));

        // Get playlist
        if (Radio110949_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // No manager operation is running, so the track type and file arrays decide whether
            // the playlist needs expanding. If not, it is built synchronously from resources;
            // otherwise the manager is asked to load the saved JSON, and PlaylistManagerReceiver
            // takes over.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio110949_track_types,
                    R.array.Radio110949_track_files);

            if (playlistExpandable == false) {
                // Playlist is not expandable, fill out playlist from XML Resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same asset path is used by expandPlaylist, so both ways of building the
                // playlist refer to the same folder.
                builder.path = "Radio110949/radio_playlist_481928_504518_110949";
                Playlist.PlaylistExpander resourceBuilder =
                    builder.withResources(this,
                        R.array.Radio110949_track_files,
                        R.array.Radio110949_track_titles,
                        R.array.Radio110949_track_descriptions,
                        R.array.Radio110949_track_types);
                // Shuffle comes from the saved preference via getPlaylistMode, and repeat starts
                // OFF. ownerClassName records this activity's class name in the playlist.
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshPlaylistView attaches the adapter and restores the scroll row; its
                // auto-play step needs a service, which is not yet bound here.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
            else {
                //
                // The playlist contains at least one entry needing to be
                // expanded, so first try to load a saved expanded playlist
                //
                needRefreshAction = true;
                // The maximum age is 24 hours normally, but 0 when the track-info dialog was open
                // or loading before recreation, for example after a rotation with the dialog up.
                loadPlaylist(((!showingTrackInfo) && (!gettingTrackInfo)) ?
                    MILLISECONDS_IN_24_HOURS : 0L);
            }
        }
        else {
            // A load or expand operation is in progress
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flag is recomputed; after recreation the saved
                // value read above stands. needRefreshAction follows it, so the refresh menu item
                // appears only for an expandable playlist.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio110949_track_types,
                    R.array.Radio110949_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while an expand runs; a load in progress shows nothing.
            if (Radio110949_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Enable media button volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same layout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Use theme tint
        applyTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup so its result cannot post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true); // Stop task immediately
            infoTask = null;
        }
        infoItem = null;
        // audioService is nulled here rather than in onServiceDisconnected, so it survives onStop
        // and is reused by updatePlaybackUi on a restart.
        audioService = null;
       
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; onRestoreInstanceState adds nothing.
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; onPrepareDialog
        // scrolls back to it after recreation.
        if ((showingTrackInfo) && (infoView != null)) {
            // Save scroller Y position, so it can be restored after
            // a rotate operation
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate, so this only calls through.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // For playback we use a service which we connect to in onStart
    @Override
    protected void onStart() {
        // Connects services and receivers each time the activity becomes visible; onStop undoes
        // each step, so broadcasts and service callbacks reach the UI only while started.
        super.onStart();
        
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if ((serviceBound == false) && (serviceBinding == false)) {
            // The flag is set before bindService so a repeated onStart before onServiceConnected
            // does not issue a second bind.
            serviceBinding = true;
            Intent intent =
                new Intent("com.fenvanix.texasusa.audio.action.START",
                    null, this, AudioService.class);
            // Carries the same player type value 3 that is assigned to audioService.playerType
            // elsewhere.
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null) {
            // These five actions match the branches of AudioServiceReceiver.onReceive.
            IntentFilter intentFilter =
                new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver
                    (audioReceiver, intentFilter);
            }
        }
        // Register "set as ringtone" broadcast receiver
        if (ringtoneReceiver == null) {
            // RINGTONE_SET and ERROR are the results SetRingtoneService broadcasts after
            // startSetRingtone.
            IntentFilter intentFilter =
                new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver
                    (ringtoneReceiver, intentFilter);
            }
        }
        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {
            // These five actions match the branches of PlaylistManagerReceiver.onReceive.
            IntentFilter intentFilter =
                new IntentFilter("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver
                    (playlistReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this refreshes the controls from
        // the previous reference before the new binding reports.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services and unregisters all three receivers, so no
        // service callback or broadcast touches the UI while stopped.
        super.onStop();

        if ((playlistExpandable) &&
            (Radio110949_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        // Cleanup async tasks
        if (cacheTask != null) {
            cacheTask.cancel(true); // Stop task immediately
            cacheTask = null;
        }

        // serviceBinding is also cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver
                (audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver
                (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver
                (playlistReceiver);
            playlistReceiver = null;
        }

        // Cleanup holders
        trackTitleView = null;
        // Cached views are dropped so they are looked up again after a restart; setTrackTitle and
        // resetPlaybackProgress fetch them when null.
        seekBar = null;

        // Stops the blink, makes the time visible again and removes progress ticks posted through
        // the time view.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // When the screen comes back with an expandable playlist, the manager's stored status
        // decides: EXPANDED triggers a new expand, SAVED reloads with a 24-hour maximum age, and
        // any other status leaves the playlist as is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_IN_24_HOURS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override 
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Runs before onStop and before a possible process kill; savePlaylistState writes the list
        // position and playlist state to this activity's preferences.
        super.onPause();
        // Save the playlist state in case the process is killed
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If we requested Write System Settings permission then re-apply sound
        // selection if permission was granted
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Returning from the system write-settings screen: if the permission is now granted,
            // the sound operation remembered by requestWriteSettingsPermission is retried. If it
            // is still missing, the pending values are forgotten.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Reset values
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Activity UI
    // 

    @Override
    public void onClick(View view) {
        // Handles control bar and indicator clicks. Play, pause and stop are sent to the service
        // with startService and its own action strings; a bound service is needed only to read
        // those strings and its class.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first. After another screen used the
                    // service, pressing play therefore switches playback to this playlist at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
                        (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this playlist, the service changes track. Otherwise only
                // the local cursor moves and the rows redraw, so the next play starts from the new
                // index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Move the playlist now (not currently playing, so UI is consistent)
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances as a manual step.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Advance the playlist now (not currently playing, so UI is consistent)
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; setShuffleMode persists the choice and
                // shows the toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or repeat mode
                // counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode repeatMode =
                    ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int positionIndex) {
        // Builds the long-press menu for one row. Every item carries the row index as its id and
        // the action as its group id, which is how onContextItemSelected recovers both.
        if ((playlist != null) && (playlist.isValidIndex(positionIndex))) {
            AudioItem audioItem = playlist.getItem(positionIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Create track info item
                menu.add(MENU_GROUP_AUDIOINFO, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Create set as ringtone item
            if ((ringtoneAllowed) && 
                (hasPhoneService())) {
                // The ringtone entry is offered only when allowed and the device has telephony;
                // see hasPhoneService.
                menu.add(MENU_GROUP_CONTEXT_RINGTONE, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_ringtone);
            }
            // Create set as notification sound item
            if (notificationAllowed) {
                menu.add(MENU_GROUP_CONTEXT_NOTIFICATION, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_notification_sound);
            }
            // Create set as alarm sound item
            if (alarmAllowed) {
                menu.add(MENU_GROUP_CONTEXT_ALARM, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_alarm_sound);
            }
            // Create share item
            if (shareAllowed) {
                menu.add(MENU_GROUP_CONTEXT_SHARE, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_share);
            }
            // Download entries are offered only for downloadable items that are not live streams,
            // the same test the download actions repeat before acting.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(MENU_GROUP_CONTEXT_PLAY_CACHED, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CONTEXT_DOWNLOAD, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_CONTEXT_DELETE_CACHED, positionIndex, MENU_ITEM_ORDER,
                    R.string.audio_context_menu_delete);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row indexes arrive as item ids; an id of -1 is not one of these rows and goes to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        switch (item.getGroupId()) {
        // Setting infoItem and showing the progress dialog starts the lookup, because
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads infoItem.
        case MENU_GROUP_AUDIOINFO:
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // Get track info for selected item
                    audioItem.type.isLiveStream();
                    infoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_SHARE:
        {
            // With a null playlist or a missing row, a toast explains and no share sheet is
            // opened.
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String nowPlaying = describeNowPlaying(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying =
                                getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));
                        }
                        // Create an implicit intent to share the track
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    // Start the share dialog
                    startActivity(intent);
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_RINGTONE:
            // On API 23 and later without WRITE_SETTINGS, the user is asked first, and the row is
            // kept in pendingItemIndex until onActivityResult.
            if (ringtoneAllowed) {
                // Set playlist item as a ringtone
                if (canWriteSettings()) {
                    applySoundWithPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
                }
            }
            break;
        case MENU_GROUP_CONTEXT_NOTIFICATION:
            if (notificationAllowed) {
                // Set playlist item as a notification sound
                if (canWriteSettings()) {
                    applySoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                }
            }
            break;
        case MENU_GROUP_CONTEXT_ALARM:
            if (alarmAllowed) {
                // Set playlist item as a alarm sound
                if (canWriteSettings()) {
                    applySoundWithPermission(REQUEST_ALARM_PERMISSION, itemIndex);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemIndex);
                }
            }
            break;
        case MENU_GROUP_CONTEXT_PLAY_CACHED:
        {
            if (playlist != null) {
                // Download the item and start playback when it is cached
                AudioItem audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) &&
                    (audioItem.isDownloadable()) &&
                    (audioItem.type.isLiveStream() == false)) {
                    // Builds a PLAY intent for AudioService with the row index, player type,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // saved playlist JSON. This is wrapped in a PendingIntent for the download to
                    // use when it finishes. Each PendingIntent gets a fresh request code from
                    // RequestCodes.next(), so two pending downloads do not share one PendingIntent
                    // and overwrite each other's extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio110949_PlaylistManager.getPrefix());
                    if ((itemTitle != null) && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Radio110949_PlaylistManager.createLoadIntent(this,
                        "Radio110949_playlist.json");
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // When the cache service is not bound, the same download and auto-play
                        // intent are delivered by an explicit DOWNLOAD intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true,
                                pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY",
                                true);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_DOWNLOAD:
        {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if ((audioItem != null) &&
                    (audioItem.isDownloadable()) &&
                    (audioItem.type.isLiveStream() == false)) {
                    // A plain download: it is queued on the bound service, or sent as DOWNLOAD
                    // with AUTOPLAY false when the service is not bound.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD:
        {
            // Cancelling needs a bound cache service; there is no intent fallback.
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_PLAY:
        case MENU_GROUP_CONTEXT_PLAY_NOW:
            // Both groups play the row through playTrack, which also binds the service if needed.
            playTrack(itemIndex);
            logEvent = true;
            break;
        case MENU_GROUP_CONTEXT_PAUSE:
        {
            // Pause playback if playing
            if ((audioService != null) &&
                (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(itemIndex))) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case MENU_GROUP_CONTEXT_STOP:
        {
            // Stop playback if playing
            if ((audioService != null) &&
                (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(itemIndex))) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case MENU_GROUP_CONTEXT_CACHE_STREAM:
        {
            // For the current row of the playlist the service is playing, the service position is
            // rewound and the row's cache progress reset to 0. For any other row only the cache
            // progress is reset, and only with a bound cache service. Rows are redrawn when
            // something was queued.
            if ((audioService != null) && (playlist != null)) {
                boolean queued = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                    }
                    queued = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                    queued = true;
                }
                if (queued) {
                    // Update playlist play states
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case MENU_GROUP_CONTEXT_DELETE_CACHED:
        {
            // Remove this item from the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(
                            audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            // Unknown groups go to the superclass so menus added there keep working.
            return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": the lowercased type name plus the "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        return ("Radio".toLowerCase()) + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are the class names listed in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 means no swatch colour, so the controls keep their background; the text colour is
        // still applied, and applyTheme falls back to the theme when it is -1 too.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad in the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The receivers are non-null exactly between registration in onStart and unregistration in
     * onStop, which is how those methods avoid double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept when the theme has no toolbar theme and no swatch colour arrives.
     */
    private int textColor = -536870913; // 0xDFFFFFFF
    /**
     * -1 means not yet fetched; onCreate fills it from AppUtils.
     */
    int accentColor = -1;
    private int toolbarColor;
    private CacheSyncTask cacheTask;

    /**
     * Before API 23 the write-settings permission was granted at install, so no runtime check
     * exists.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }
        else {
            return true; // Pre-Marshmallow is already granted
        }
    }

    /**
     * Remembers the pending operation and asks for confirmation. OK opens the system
     * write-settings screen for this package with request code REQUEST_WRITE_SETTINGS_PERMISSION,
     * which onActivityResult matches; Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Remember what we are trying to do (Permission request is asynchronous)
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            // Yes/No button click listener
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogIface, final int which) {
                    switch (which) {
                    // Any unexpected button falls through to the negative case and forgets the
                    // request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No
                        // Reset values
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                   	break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package so the settings screen opens on this
                        // app's toggle.
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                   	break;
                    }
                }
            },
            // Cancel listener
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogIface) {
                    // Reset values
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Application behavior when set as ringtone, notification, etc.
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide both which context-menu entries appear and whether the chosen action
     * runs; as initialised here, only sharing is on.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Set in onCreateOptionsMenu when the refresh action is kept; null until then, which is why
     * startRefreshAnimation may only mark the request as pending.
     */
    private MenuItem refreshItem;
    /**
     * Saved across recreation, so a spinner requested before the menu existed still starts.
     */
    private boolean refreshPending; // Show progress when action bar item is ready
    /**
     * True for an expandable playlist; onCreateOptionsMenu removes the refresh action when false.
     */
    private boolean needRefreshAction;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * A live-stream uri equal to this value skips the network lookup and shows empty stream info;
     * it is restored from saved state.
     */
    volatile String lastBadUrl;

    // Status text
    private String statusText;

    private  boolean playlistExpandable;

    /**
     * With -1 the text colour is derived from the toolbar theme's foreground, otherwise the given
     * colour is used. The same colour is then applied to the play, pause and stop icons and to the
     * title and time text. tintColor is derived from the toolbar theme against that text colour.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            // Find text color based on theme
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar theme the previous textColor stays, which is the field default on
            // first use.
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarThemeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        tintColor = this.textColor; // Default
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarThemeId), this.textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //
    // Track info
    //
    TrackInfoTask infoTask;   // Needed for rotation reload event
    /**
     * Saved as a parcelable, so a recreated activity re-enters the lookup when the progress dialog
     * is prepared again.
     */
    AudioItem infoItem; // Needed to restore infoTask on rotation
    /**
     * True while the info dialog is shown; it gates the scroll-position save and the dialog field
     * filling.
     */
    boolean showingTrackInfo;
    /**
     * Reset to 0 for every new info result so a fresh dialog opens at the top.
     */
    int infoScrollY;

    //
    // Playing progress
    //
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText and kept across stops, because progressUpdater posts its
     * ticks through it.
     */
    private TextView currentTimeView;
    /**
     * Null means "look it up and refresh the title"; onStop and playTrack clear it, and
     * updatePlaybackUi sets the title from the service only while it is null.
     */
    private TextView trackTitleView;

    // Context Menu
    protected static final int MENU_GROUP_AUDIOINFO = 6;
    /**
     * Group ids tell onContextItemSelected which action was chosen, while the item id carries the
     * row index.
     */
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM = 3;
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;
    private static final int MENU_GROUP_CONTEXT_PLAY_CACHED = 11;  // Plays audio when download completes
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXT_PLAY = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY_NOW = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CONTEXT_CACHE_STREAM = 18;
    private static final int MENU_GROUP_CONTEXT_DELETE_CACHED = 19;
    private static final int MENU_ITEM_ORDER = 0;

    // Permission request codes
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The first three codes double as runtime permission request codes and select the ringtone,
     * notification or alarm type in applySoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    protected static final int DIALOG_AUDIOINFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder statusUpdater;
    private int tintColor = -536870913; // 0xDFFFFFFF
    /**
     * One toast is reused, so quick repeated mode changes replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    // Set to the request code when a permission has been requested,
    // so when permission is granted we can then apply it.
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no sound operation is waiting for a permission.
     */
    private int pendingItemIndex = -1;

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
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
     * Drops every broadcast unless the service is playing this activity's playlist, so playback
     * started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
 
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                // Not our playlist, so we don't react to audio service broadcasts
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                // Update playing state for the start/stop/pause buttons
                String stateName =
                    intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Shows the service's now-playing text, switches to the pause button, stops the
                // blink and zeroes the progress while the next track loads.
                case Preparing:
                {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true); // Show pause button
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reset progress control when we start a new track
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00"); // Placeholder time
                }
                break;
                case Stopped:
                {
                    // Zeroes progress and shows only play. The title is cleared unless it already
                    // shows the no_track text, so a stop removes a stale song title but keeps the
                    // "no track" message.
                    resetPlaybackProgress();
                    updatePlayControls(false); // Show play button only
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if ((statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false)) {
                        setTrackTitle("");
                    }
                }
                break;
                case Playing:
                {
                    // updatePlaybackUi also restarts the once-a-second progress poll.
                    updatePlaybackUi();
                    updatePlayControls(true); // Show pause button
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
                case Paused:
                {
                    // Shows play and starts blinking the elapsed time as the paused cue.
                    updatePlayControls(false); // Show play button only
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                break;
                default:
                    break;
                }
                // Update playlist play states when different item becomes active
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress
                if (seekBar != null) {
                    // The extra defaults to 0 when absent, which shows "0:00".
                    int playPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setTimeText(TimeFormatter.format(playPosition));
                }
                else {
                    int playPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(playPosition));
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text while the
                // service is stopped is blanked unless the title already shows no_track. Example:
                // the service is stopped, the title shows "Song A" and "Song A" arrives, so the
                // title becomes "".
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                            (statusText.equals(getString(R.string.no_track)) == false)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it is.
                String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Reacts to playlist manager results. LOADED and EXPANDED swap in the manager's playlist and
     * sync it with the service, NOT_LOADED falls back to an expand, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // either has no playlist or has one matching the current playlist.
                boolean wasPlaying = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist))) ? true : false);
                // Every load sets repeat to OFF and shuffle from preferences, so the modes stored
                // with the loaded playlist are replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Now that the loaded playlist is available we can use it
                Playlist loadedPlaylist =
                    Radio110949_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist with service
                    applyServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();

                    // The loaded playlist is handed straight back to the manager with SAVE.
                    savePlaylist();
                    
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same UI and blink sync as onServiceConnected, since the service may already
                    // be paused on this playlist.
                    updatePlaybackUi();
                    if ((audioService != null) &&
                        (isPlayingPlaylist()) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, so expand it
                expandPlaylist();
            }
            else if ("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED, but without a save, because EXPAND was requested with
                // SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist came back.
                boolean wasPlaying = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist))) ? true : false);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Now that the expanded playlist is available we can use it
                Playlist loadedPlaylist =
                    Radio110949_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist with service
                    applyServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The current playlist was saved
            }
            else if ("com.fenvanix.texasusa.Radio110949.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name this enum does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Stop the progress animation
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads playlist
     */
    private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
        // Asks the manager service to load Radio110949_playlist.json and passes the maximum age as
        // MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
        // through PlaylistManagerReceiver.
        Intent intent =
            new Intent("com.fenvanix.texasusa.Radio110949.PlaylistManager.action.LOAD",
                null, this, Radio110949_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
            "Radio110949_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMilliseconds);
        startService(intent);
    }

    /**
     * Expands playlist
     */
    private void expandPlaylist() {
        // Builds an unexpanded playlist from the asset path and parks it with the manager's static
        // setLoadedPlaylist, then starts EXPAND with the resource array ids and a request to save
        // afterwards. The result comes back as PLAYLIST_EXPANDED, when the receiver reads
        // getLoadedPlaylist; the spinner runs until then.
        Intent intent =
            new Intent("com.fenvanix.texasusa.Radio110949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio110949_PlaylistManager.class);

        // Create the playlist to be expanded in the service
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio110949/radio_playlist_481928_504518_110949";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio110949_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio110949_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio110949_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio110949_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio110949_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
            "Radio110949_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // Start progress animation
        startRefreshAnimation();
    }

    /**
     * Saves playlist
     */
    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist is handed over through
        // setLoadedPlaylist before the service is started.
        Intent intent =
            new Intent("com.fenvanix.texasusa.Radio110949.PlaylistManager.action.SAVE",
                null, this, Radio110949_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
            "Radio110949_playlist.json");
        Radio110949_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the row saved by savePlaylistState and, when both playlist and service exist, performs
     * pending auto-play with the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio110949));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request it returns early, leaving autoPlayPending as it was.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistState() {
        // We need to save the playlist state and the
        // current list position
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example an empty list or very tall rows. The
            // list then reopens at the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: an empty list reports NO_POSITION (-1) and the saved row becomes 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if ((prefs != null) &&
                ((editor = prefs.edit()) != null)) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The playback state name and current index are stored next to the list row.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns,
                // when the process may be killed.
                editor.commit();
            }
        }
    }

    /**
     * Moves the playlist cursor, then sends PLAY with the index when the adapter has an item at
     * that row and the service is known. If the service is not bound, the same intent also binds
     * it, and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        // Play the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem =
            (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            // Set service playlist to our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
                trackIndex);
            startService(intent);

            // updatePlaybackUi sets the title from the service only while this view is null.
            trackTitleView = null; // Force requery
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The time view is looked up on first use; if the layout lacks it, the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = 
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it, the user sees an explanation or
     * the system prompt with the sound request code, which onRequestPermissionsResult maps back to
     * a type. With it, SetRingtoneService starts at once and the pending values are cleared.
     */
    private void applySoundWithPermission(int requestCode, int positionIndex) {
        // Remember the operation in case we need to ask for permission
        pendingRequestCode = requestCode;
        pendingItemIndex = positionIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale should be
            // shown, for example after an earlier denial; its OK raises the system prompt with the
            // remembered code.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show descriptive message
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    // onClick
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogIface, final int which) {
                            switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                                // Reset values
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                // Once user confirms, the OS permission box will appear
                                ActivityCompat.requestPermissions(Radio110949.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                            break;
                             }
                        }
                    },
                    // onCancel dialog listener
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogIface) {
                            // Reset values
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    } );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        }
        else {
            // Permission already granted
            switch (requestCode) {
            // Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM.
            case REQUEST_RINGTONE_PERMISSION:
                startSetRingtone(positionIndex, RingtoneManager.TYPE_RINGTONE);
            break;
            case REQUEST_NOTIFICATION_PERMISSION:
                startSetRingtone(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
            case REQUEST_ALARM_PERMISSION:
                startSetRingtone(positionIndex, RingtoneManager.TYPE_ALARM);
            break;
            default:
            break;
            }
            // Reset values
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The row comes from pendingItemIndex, stored before the prompt. An empty grantResults
        // array means the prompt was cancelled, and nothing is started.
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission was granted -- execute the pending action
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
        break;

        case REQUEST_NOTIFICATION_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission was granted -- execute the pending action
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        break;

        case REQUEST_ALARM_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission was granted -- execute the pending action
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
        break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
        }

        // Reset values
        pendingRequestCode = -1;
        // Cleared for every request code, including ones passed to the superclass.
        pendingItemIndex = -1;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a device without
     * telephony, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) ||
               (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The gate for reacting to service state: the service exists, this playlist exists, and
     * Playlist.matches accepts the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
            (playlist != null) &&
            (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * onCreateOptionsMenu calls this again while refreshPending is still set, so a spinner
     * requested before the menu existed starts once the item is found.
     */
    private void startRefreshAnimation() {
        // If the action bar item is not ready yet, the animation
        // starts once it is created
        refreshPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView
                (refreshItem);
            refreshPending = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Carries the service's current track and playback state into a newly loaded UI playlist, then
     * gives that playlist to the service. When the service holds a different playlist that does
     * not match, it returns before touching the service.
     */
    private void applyServicePlaylist(Playlist uiPlaylist) {
        if ((audioService != null) && (uiPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != uiPlaylist) {
                    if (servicePlaylist.matches(uiPlaylist) == false) {
                        return;
                    }
                    // Find the item that is currently playing
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted when its item there equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by item and then by uri. Example: the service reports index
                    // 3, but its current item sits at row 5 of the new list, so row 5 becomes
                    // current.
                    if ((currentIndex == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false)) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = uiPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Retry using the item URI
                                currentIndex = uiPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, meaning not found, leaves the UI playlist's cursor where it
                    // was.
                    if (uiPlaylist.isValidIndex(currentIndex)) {
                        uiPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when both sides already share one instance.
                uiPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Now that they are in sync, send it back to service
            audioService.setPlaylist(uiPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The seek bar is looked up lazily, like the time view.
     */
    private void resetPlaybackProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Show zero progress when playing stops
        setTimeText("0:00"); 
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; back or an
     * outside tap calls the cancel listener instead.
     */
    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.
            ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, the device has telephony. Each failure
     * shows its own toast. Example: a notification sound on a device without telephony is still
     * allowed.
     */
    private void startSetRingtone(int positionIndex, int ringtoneTypeId) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(positionIndex)) {
                    trackItem = playlist.getItem(positionIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(Radio110949.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneTypeId)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhoneService() ||
                            (ringtoneTypeId != RingtoneManager.TYPE_RINGTONE ))) {
                        Intent intent = new Intent(Radio110949.this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its answer comes back as a SetRingtoneService
                        // broadcast.
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneTypeId);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(Radio110949.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio110949.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio110949.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneTypeId)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the service plays this playlist. An active service refreshes the title if
     * needed, the position text and the progress poll; any earlier tick on the time view is
     * removed first so only one loop runs there. The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) &&
            (isPlayingPlaylist())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText =
                    (currentPosition != -1) ?
                        TimeFormatter.format(currentPosition) : "0:00"; // Placeholder time
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(
                            progressUpdater, 1000L);
                    }
                }
            }
            else {
                // Show zero progress when playback is stopped
                setTimeText("0:00"); // Placeholder time
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void updatePlayControls(boolean playing) {
        // A playing service on another playlist still shows the play button here; play and pause
        // are mutually exclusive and stop is not touched.
        playing = ((playing) && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private String getSoundTypeName(int ringtoneTypeId) {
        int nameResId;
        if (ringtoneTypeId == RingtoneManager.TYPE_ALARM) {
            nameResId = R.string.alarm_sound;
        }
        else if (ringtoneTypeId == RingtoneManager.TYPE_RINGTONE) {
            nameResId = R.string.ringtone;
        }
        else if (ringtoneTypeId == RingtoneManager.TYPE_NOTIFICATION) {
            nameResId = R.string.notification_sound;
        }
        else {
            // The callers map request codes only to these three RingtoneManager types, so any
            // other value is a programming error.
            throw new IllegalArgumentException("Invalid type: " + ringtoneTypeId);
        }
        return getString(nameResId);
    }

    /**
     * Applies the mode to the service and the playlist and persists REPEAT_MODE in the shared
     * audio preferences. A toast appears only for a non-empty description, so the menu items pass
     * null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if ((prefs != null) &&
            ((editor = prefs.edit()) != null)) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * Also updates the service's own playlist object, which can be a different instance, and
     * persists PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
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
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if ((prefs != null) && // Save new preference
            ((editor = prefs.edit()) != null)) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // The toast is created once with empty text and later reused with setText.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: the saved PLAYLIST_MODE preference, then the current playlist's mode, then the
     * service's mode, and SEQUENTIAL otherwise. A stored name that the enum does not know makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            // Get existing mode from playlist or service
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title even when the view is missing, so it can be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //
    // Toolbar actions
    //
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Stop goes to the service; without a service the item still counts as handled.
        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        case R.id.goto_current_track:
            // Only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Save playlist state so it can be restored
            savePlaylistState();

            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.share:
        {
            // Create share text based on state of track
            String nowPlaying = "";
            // When the service is active, its now-playing text is wrapped with listening_to unless
            // it is empty or no_track, and the item's uri is appended when it has a link.
            // Otherwise the playlist's current item is described. If both give nothing, the text
            // is listening_to with the app name.
            if ((audioService != null) &&
                (audioService.isActive())) {
                nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                    (nowPlaying.equals(getString(R.string.no_track)) == false)) {
                    nowPlaying = getString(R.string.listening_to, nowPlaying);
                }
                else {
                    nowPlaying = "";
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.hasLink())) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = describeNowPlaying(audioItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(R.string.listening_to,
                        AppUtils.getAppName(this, accentColor));
            }

            // Create an implicit intent to share the current track
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            // Start the share dialog
            startActivity(intent);

            handled = true;
            break;
        }
        case R.id.repeat_mode_off:
            // With no playlist, handled stays false and the superclass gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
        break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
        break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
        break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false; // Allow super.onOptionsItemSelected() to update menu
        break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false; // Allow super.onOptionsItemSelected() to update menu
        break;
        default:
        break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate player menu
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with a share icon; when hidden it is removed
        // from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once per id: the info dialog inflates infoView and clears
        // showingTrackInfo on OK or cancel.
        Dialog dialog = null;
        switch (id) {
        // Track info
        case DIALOG_AUDIOINFO:
            infoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                    setView(infoView).
                        setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogIface, int which) {
                                    showingTrackInfo = false;
                                }
                            }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialogIface) {
                                        showingTrackInfo = false;
                                    }
                                }).
                                    create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // the next lookup builds a new one.
            progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true); // Stop task immediately
                            infoTask = null;
                            infoItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation. The info dialog
        // is filled from the info fields, and the progress dialog starts the lookup for infoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Track info
        case DIALOG_AUDIOINFO:
        {
            if ((showingTrackInfo) && (infoView != null)) {

                // Set generated text values into info dialog
                TextView titleView =
                    (TextView)infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText((infoTitle != null) && (infoTitle.length() > 0) ?
                        infoTitle : getString(R.string.track_has_no_title));
                }

                // Heading, line and text use same visibility
                View headingView =
                    infoView.findViewById(R.id.artist_heading);
                View lineView =
                    infoView.findViewById(R.id.artist_line);
                View textView =
                    infoView.findViewById(R.id.artist_text);
                // Example: infoArtist "" hides the heading, divider line and text, so the dialog
                // shows no empty artist section.
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView =
                    infoView.findViewById(R.id.album_heading);
                lineView =
                    infoView.findViewById(R.id.album_line);
                textView =
                    infoView.findViewById(R.id.album_text);
                // The same show or hide rule applies to album, year, stream details and
                // description below.
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView =
                    infoView.findViewById(R.id.year_heading);
                lineView =
                    infoView.findViewById(R.id.year_line);
                textView =
                    infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView =
                    infoView.findViewById(R.id.shoutcast_heading);
                lineView =
                    infoView.findViewById(R.id.shoutcast_line);
                textView =
                    infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView =
                    infoView.findViewById(R.id.description_heading);
                lineView =
                    infoView.findViewById(R.id.description_line);
                textView =
                    infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView =
                            (ScrollView)infoView.findViewById(R.id.scrollview);
                        // Posted so it runs after the dialog lays out its content, when the saved
                        // scroll offset can take effect.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        break;

        // Get track info
        case DIALOG_GETTING_TRACK_INFO:
        {
            // Chooses one of three lookups: a live stream uses StreamInfoTask over the network
            // unless its uri equals lastBadUrl, an asset uses AssetInfoTask on a file descriptor
            // from the APK assets, and anything else uses RemoteInfoTask on the uri. infoTask is
            // kept so onDestroy and the dialog's cancel can stop it.
            final AudioItem trackItem = infoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Network stream
                    if (isNewUrl(trackItem.uri)) {
                        infoItem = trackItem;
                        StreamInfoTask.ResultListener streamListener =
                            new Radio110949$15(this, trackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    // No stream information is available for this url
                    showTrackInfo(trackItem, StreamInfo.empty());
                    // A live-stream uri already marked as bad gets empty stream info straight
                    // away, without a network request.
                    return;
                }
                infoItem = trackItem;
                TrackInfoCallback infoListener =
                    new Radio110949$16(this, trackItem);
                if (trackItem.isAsset()) {
                    // Asset
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String resourceFilePath = trackItem.uri;
                        // Example: folder "Radio110949" and uri "a.mp3" give "Radio110949/a.mp3";
                        // a null or empty folder uses the uri as is.
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = ((folder != null) && !"".equals(folder)) ?
                            folder + "/" + resourceFilePath : resourceFilePath;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // openFd throws for an asset that is missing or stored compressed; the
                        // lookup is abandoned and a runnable for this item is posted to the
                        // handler.
                        ex.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Radio110949$17(this, trackItem));
                        }
                        return;
                    }
                }
                // Remote file
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] { trackItem.uri });
                return;
            }
            // With no item, for example one not restored after recreation, the progress dialog is
            // removed and an error toast shown, posted so it runs after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(
                            Radio110949.this,
                            R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        break;
        }
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created during construction on the main thread, so runnables posted through it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Playlist playlist;

    /**
     * A null uri is never new.
     */
    private boolean isNewUrl(String webUri) {
        return ((webUri != null) && (webUri.equals(lastBadUrl) == false));
    }

    /**
     * Called from CacheSyncTask's background thread. It needs a bound cache service and a
     * non-empty key, then checks that the cached file exists on storage.
     */
    private boolean isCachedFileAvailable(String cacheKey) {
        return (cacheService != null) && (cacheKey != null) && (cacheKey.length() > 0) &&
            new File(cacheService.getItemPath(cacheKey)).exists();
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". A link appends a space and the uri, a missing title uses the uri alone,
     * and the result is always wrapped in listening_to.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if ((audioItem.title != null) &&
                (audioItem.title.length() > 0)) {
                String songTitle = audioItem.title;
                String songArtists = audioItem.artist;
                String songAlbum = audioItem.album;
                String songYear = audioItem.year;
                boolean showSongArtists = ((songArtists != null) && (songArtists.length() > 0));
                boolean showSongAlbum = ((songAlbum != null) && (songAlbum.length() > 0));
                boolean showSongYear = ((songYear != null) && (songYear.length() > 0));

                // Show extra info only when any extra attributes are present
                if ((showSongArtists) || (showSongAlbum) || (showSongYear)) {
                    songTitle += " (";
                    if (showSongArtists) {
                        songTitle += songArtists;
                        if (showSongAlbum) {
                            songTitle += (", " + songAlbum);
                        }
                        if (showSongYear) {
                            songTitle += (", " + songYear);
                        }
                    }
                    else if (showSongAlbum) {
                        songTitle += songAlbum;
                        if (showSongYear) {
                            songTitle += (", " + songYear);
                        }
                    }
                    else if (showSongYear) {
                        songTitle += songYear;
                    }
                    songTitle += ")";
                }
                
                if (audioItem.hasLink()) {
                    // Include the item URL
                    String streamUrl = audioItem.uri;
                    songTitle += ((songTitle.length() > 0) ? " " : "") + streamUrl;
                }
                nowPlaying = songTitle;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setTrackInfoText(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by reference, so only that shared empty result counts as
        // no metadata.
        if ((streamInfo == null) ||
            (streamInfo == StreamInfo.empty())) {
            // No stream metadata available
            infoTitle = audioItem.title;
            infoShoutcast = "";
        }
        else {
            String separator = System.getProperty("line.separator");

            // Example: a stream song title "Live Set" gives the item title, two line separators,
            // then "Live Set"; an empty song title keeps just the item title.
            infoTitle = (streamInfo.getSongTitle().length() > 0) ?
                audioItem.title + separator + separator + streamInfo.getSongTitle() :
                audioItem.title;

            // A non-zero status shows the online text, 0 the offline one; listener counts and
            // bitrate follow, one per line.
            String nowPlayingText =
                getString(streamInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            nowPlayingText +=
                (separator + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners) +
                 separator + getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) +
                 separator + getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) +
                 separator + getString(R.string.metadata_bitrate,
                    streamInfo.bitrate));

            infoShoutcast = nowPlayingText;
        }
        // Artist, album and year are emptied, so onPrepareDialog hides those sections for every
        // lookup that goes through here.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * May receive results from a background callback, so the task fields are cleared at once and
     * all dialog work is posted to the main-thread handler. The progress dialog is removed before
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item,
    		final StreamInfo result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			// Delete progress dialog
        			removeDialog(DIALOG_GETTING_TRACK_INFO);
        			// Use latest metadata
        			setTrackInfoText(item, result); 
        			infoScrollY = 0; // Reset scroller to top
        			showingTrackInfo = true;
        			showDialog(DIALOG_AUDIOINFO);
        			isNewUrl(item.uri);
        		}
        	});
        }
    }

    /**
     * Syncs the cache state of the playlist items in the background
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Walks every playlist row on a background thread until cancelled and reconciles cache
         * records with the files on storage. With a service it also requeues QUEUED downloads when
         * downloading is allowed, sets stale PLAYING or STREAMING records to STOPPED and records
         * the current item's live state. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The null check runs on a snapshot of the playlist field.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (cacheService != null)) {
                boolean storageReady = NetworkState.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent compares against an empty
                    // item.
                    AudioItem currentItem = playingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                                // Example: a record marked downloaded whose file is gone, or whose
                                // storage is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemDownloaded(itemUri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         (!playingPlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its record alone.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and rows whose records already
                    // agree with storage are skipped.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemDownloaded(itemUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemDownloaded(itemUri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the task was not cancelled and something changed, so an idle
            // sync causes no list refresh.
            if (!isCancelled() && changed && (playlistView != null)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
