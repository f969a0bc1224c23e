/*
 * Runs the radio screen: a scrolling list of stations built from resource arrays, with play, pause
 * and stop controls whose state mirrors a bound playback service. The activity binds to that
 * service and to a cache service on start and unbinds on stop, and it hears back from them through
 * local broadcasts that drive the title, the time display, the blinking pause indicator and the
 * list redraws. Loading, expanding and saving the playlist is handed to a separate manager
 * service, and its broadcasts replace the shared playlist and its copy in the playback service.
 * Track info dialogs, sharing, downloads and ringtone setting with runtime permission checks hang
 * off the options and per-row context menus.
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
 * Acts as its own click listener for the control buttons and as the row-click and row context-menu
 * listener for the list adapter, which is built in refreshPlaylistView with this activity passed
 * for all three roles.
 */
public class Radio110952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * named by the parent class array can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Set from the toolbar image swatch in onToolbarSwatchReady and used as the background of the
     * controls bar; it keeps its default of 0 when no swatch colour is found.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved with the instance state and restored in onCreate. The receivers compare it against the
     * no_track string before blanking it.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when the two
     * match in onServiceConnected, and by the manager's playlist when a load or expansion
     * finishes, so other holders of the old object stop seeing changes made here.
     */
    private Playlist playlist;
    /**
     * Null until the playback connection delivers the binder and set back to null in onDestroy;
     * nearly every method checks it before use because clicks and broadcasts can arrive before
     * binding completes.
     */
    private AudioService audioService;
    /**
     * Together with bindingInProgress this stops onStart from issuing a second bind while one is
     * already live or pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * One-shot request to start track 0 when the screen opens fresh and not from the notification;
     * cleared by whichever of onServiceConnected or refreshPlaylistView first has both a playlist
     * and a service, whether or not playback actually started.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It takes priority over
     * autoPlayFirst and is reset to -1 after one attempt so a later playlist reload cannot replay
     * it.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, or -1 for
     * none; paired with pendingTrackIndex and cleared whenever the permission flow ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // Optional features
    private boolean ringtoneAllowed = false;
    /**
     * These feature switches gate both the context menu items offered per row and the handling of
     * the matching menu groups, so an item cannot act even if its group arrives while its switch
     * is off.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private PlayerType playerType = PlayerType.STREAM;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator is requested before the options menu exists;
     * onCreateOptionsMenu starts the indicator once the refresh item is found. Saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only when the playlist needs
     * expansion, otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;

    // Playlist or repertoire expansion
    private boolean playlistExpandable;

    private boolean showShareAction = true;

    // Playback controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by the helpers that use them; onStop nulls the title
     * view and seek bar so they are found again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Playback controls display
    private boolean blinkVisible = false;

    /**
     * -1 marks the accent colour as not yet read; onCreate fills it once and it is used when
     * building the app name for the default share text.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields hold what the track info dialog shows. They are filled by
     * fillTrackInfo, read by onPrepareDialog and saved and restored so a recreated activity can
     * show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; cleared by its OK button and its cancel listener
     * so a closed dialog is not restored after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched while the progress dialog is up; saved with the
     * instance state so the lookup can be started again after recreation, and cleared when a
     * result or failure arrives.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Kept after its first creation so showToast can replace the text of a toast already on screen
     * instead of stacking new ones.
     */
    private Toast toast = null;

    // Colors
    private int textColor = 0xDFFFFFFF;
    private int subtextColor = 0xDFFFFFFF;

    // Cached files
    private CacheSyncTask cacheSyncTask;

    // Miscellaneous
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder pendingTask;
    /**
     * The running metadata lookup, if any. It is cancelled by the progress dialog's cancel
     * listener and in onDestroy, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose info lookup failed. It is written from the lookup's error
     * callback and read by isNewUrl on the UI thread, and onPrepareDialog skips a fresh lookup for
     * that URL.
     */
    volatile String lastBadUrl;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Delivers the playback service to this activity and reconciles the two playlists once it is
     * bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder exposes the service through serviceRef; the checks below allow for get()
            // giving null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service is already playing this playlist, so a fresh bind to
            // an idle service leaves the controls as they are.
            refreshPlaybackUi();
            // A service left paused on this playlist makes the time display blink straight away
            // instead of waiting for the next state broadcast.
            if((audioService != null)&&(isPlayingPlaylist())&&(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinkTimer();
            }
            if((playlist != null)&&(audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is only adopted when its id matches; a different
                // non-empty playlist is left in the service untouched, so binding never interrupts
                // another list.
                if((servicePlaylist != null)&&(servicePlaylist.size() != 0))
                {
                    // Service has a playlist of its own; use it if it matches the one being browsed
                    if(playlist.matches(servicePlaylist))
                    {
                        // Sharing one instance means track and state changes made by the service
                        // show up directly in this activity's list.
                        playlist = servicePlaylist;
                        // Every place in this class that hands work to the service sets player
                        // type 3, and auto-play is turned off so the service does not start on its
                        // own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service's playlist is not set or is empty; set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may only start when the service is stopped, or paused on some other
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // screen does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over autoPlayFirst, and both flags are cleared
                // here even when canAutoPlay is false, so the request is tried once only.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if(autoPlayFirst)
                {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service, loads its records and starts a background pass that reconciles
     * those records with the files and the playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Set the audio and cache files
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110952_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task is a non-static inner class but reads the activity through this explicit
            // field, which must be set before execute.
            cacheSyncTask.activity = Radio110952.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    /**
     * Each tick flips the time display's visibility; blinkVisible starts false, so the first tick
     * hides it. stopBlinkTimer makes the view visible again so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and time text in step with the service once a second, reposting itself
     * only while the service reports playing; after a pause or stop the chain ends by itself.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // A position of -1 means the service has nothing active, so the display falls
                    // back to 0:00.
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        // Playback is active; update the progress slider and the position indicator
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // Playback is not active; zero the progress slider and the position indicator
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If playback is active, update again in one second
                    if(audioService.isPlaying())
                    {
                        // Posting through the view ties the callback to that view's message queue;
                        // refreshPlaybackUi removes any pending copy before posting again so only
                        // one chain runs.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    // Same as above but without changing the progress slider
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for an item. Example: title "Jazz FM", album empty,
     * artist "Host", year "1999" gives "Jazz FM (Host, 1999)", followed by a space and the URI
     * when the item has a link. With no title only the URI is used, and a null item still yields
     * the listening_to string with an empty argument.
     */
    private String buildListeningText(final AudioItem audioItem)
    {
        String text = "";
        if(audioItem != null)
        {
            String temp = audioItem.title;
            if((temp == null)||(temp.length() == 0))
            {
                // No title; try to use the URL instead.
                temp = audioItem.uri;
                if((temp != null)&&(temp.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
            else
            {
                text = temp;

                // Title available; try to find album, artist and year.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // An element counts as present only when it is non-null and non-empty, so blank
                // metadata never leaves stray commas or empty parentheses.
                boolean haveAlbum = (album == null) || (album.length() == 0) ? false : true;
                boolean haveArtist = (artist == null) || (artist.length() == 0) ? false : true;
                boolean haveYear = (year == null) || (year.length() == 0) ? false : true;
                if(haveAlbum||haveArtist||haveYear)
                {
                    text += " (";
                    if(haveAlbum)
                    {
                        text += album;
                        if(haveArtist)
                        {
                            text += (", " + artist);
                        }
                        if(haveYear)
                        {
                            text += (", " + year);
                        }
                    }
                    else
                    {
                        if(haveArtist)
                        {
                            text += artist;
                            if(haveYear)
                            {
                                text += (", " + year);
                            }
                        }
                        else
                        {
                            if(haveYear)
                            {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // Title available; add the URL if available.
                if(audioItem.hasLink())
                {
                    if(text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared helper for this screen's parent under the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110952_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent screens, read from a resource array; the navigation logic in the
        // parent class uses them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls must be inflated before their buttons are looked up, and
     * the saved state and intent extras must be read before the playlist is loaded or built,
     * because both decide how that happens.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110952_activity_title);

        // The stub is swapped for the radio control layout. With NO_ID the inflated root keeps its
        // own id from the layout rather than taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // On a fresh instance these fields are null; the null checks let the lookup happen once
        // and the click listener be attached only when the button exists in the layout.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets the RecyclerView skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // True when the saved state shows the track info dialog was open or a lookup was pending;
        // a restored lookup forces a fresh playlist load below instead of allowing a saved one up
        // to a day old.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Read back under the same key onSaveInstanceState writes it with.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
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
            // Puts the last title back on screen straight away, before the service is bound.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if additional parameters were passed in the intent to override the defaults
        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // Only a fresh launch honours AutoPlayTrack; after rotation the extra is still on the
            // intent but must not start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the playback notification means something is already playing, so no
        // automatic start is wanted then.
        autoPlayFirst = ( (savedInstanceState == null) && !launchedFromNotification );

        // Expand or create the playlist
        if(!Radio110952_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110952_track_types, R.array.Radio110952_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 x 60 x 60 x 1000), the age up to which a saved
                // playlist file is accepted; while the track info dialog is being restored 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Repertoire does not need to be expanded; create playlist directly
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The path and owner must match the ones in requestPlaylistExpansion. The path, the
                // playlist's id, is what matches compares between the activity's and the service's
                // playlists.
                builder.path = "Radio110952/radio_playlist_481928_504518_110952";
                final Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio110952_track_files, R.array.Radio110952_track_titles, R.array.Radio110952_track_descriptions, R.array.Radio110952_track_types);
                // Shuffle is taken from the current playlist or service if either exists, while
                // repeat always starts OFF.
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy, the expandable flag is worked out again only on a fresh
            // start; after recreation the restored value from the saved state stands.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110952_track_types, R.array.Radio110952_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The status is read again rather than reused, and while the manager is busy the
            // spinner is shown; its finishing broadcast stops it.
            if(Radio110952_PlaylistManager.isLoadingOrExpanding(this))
            {
                // Expansion or save operation in progress, indicate it
                startRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // Kept in a field so the rotation at creation is known.
            displayRotation = display.getRotation();
        }

        // -1 means no image swatch yet, so the toolbar theme's colours are used until
        // onToolbarSwatchReady supplies better ones.
        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate when the parent class reports a
        // delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the options menu. Share is pinned to the action bar when allowed, and the refresh
     * item is kept only when the playlist needs expansion, in which case a spinner request that
     * came before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands on to the parent class's three-argument overload, which receives the inflater as
        // well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices take effect only when a playlist exists. Shuffle choices change the mode but
     * leave handled false, so the same item is also passed to the parent class's handler.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch(item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.goto_current_track:
            {
                // Always shows the toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes first from the service's now-playing text plus the item's link;
                // failing that from the playlist's current item; and as a last resort from the
                // app's name.
                String text = "";
                if((audioService != null)&&(audioService.isActive()))
                {
                    // Audio service has a track; try to get track or stream info.
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated the same as
                    // no text.
                    if((nowPlaying != null)&&(nowPlaying.length() > 0)&&(!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null)&&(audioItem.hasLink()))
                    {
                        if(text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else
                {
                    // Try to get last track played/paused
                    if((playlist != null)&&(playlist.getCurrentIndex() != -1))
                    {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if(text.length() == 0)
                {
                    // Show default message
                    text = getString(R.string.listening_to, AppUtils.getAppName(Radio110952.this, accentColor));
                }

                // Start activity
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position and current track are saved before expansion replaces the
                // playlist, so refreshPlaylistView can scroll back to the same row.
                savePlaybackPosition();

                // Start playlist expansion in background, take no further action
                requestPlaylistExpansion();

                // Analytics event details (currently unused)
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    // The stop request goes through startService with the service's stop action
                    // rather than a direct call, so it follows the same path as the on-screen stop
                    // button.
                    startService(new Intent(audioService.getStopAction(), null, Radio110952.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
            }
        }
        // Items this switch did not claim, including the shuffle choices, return whatever the
        // parent class's handler reports.
        if(!handled)
        {
            // The selected item was not for this menu, defer to parent.
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate wait shown while metadata
     * is fetched; onPrepareDialog fills or starts them every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch(id)
        {
            case 2:
            {
                // The inflated view is kept in a field because onPrepareDialog fills its text
                // views and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Radio110952.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio110952.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
            {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and forgets its item so a late result is
                        // dropped. removeDialog makes the next showDialog(3) build a fresh dialog,
                        // which runs onPrepareDialog again and starts a new lookup.
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For the info dialog every section (artist, album, year, stream info, description) is
        // shown only when its field is non-empty; heading, divider line and text are hidden
        // together so no empty heading remains. A missing title shows the track_has_no_title text
        // instead.
        if(id == 2)
        {
            if((showingTrackInfo)&&(trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    textView.setText((trackInfoTitle != null)&&(trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null)&&(trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null)&&(trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null)&&(trackInfoYear.length() > 0))
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null)&&(trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null)&&(trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            // Preparing the wait dialog is what starts the lookup, so each showDialog(3) launches
            // one. Live streams use the stream info task, assets are read from a file descriptor,
            // and anything else is fetched remotely.
            final AudioItem audioItem = trackInfoItem;
            if(audioItem != null)
            {
                if(audioItem.type.isLiveStream())
                {
                    // A stream URL that failed before is not fetched again; the dialog shows only
                    // the item's own details instead.
                    if(isNewUrl(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(final StreamInfo streamInfo)
                            {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            // The failing URL is recorded before showing the partial info, so the
                            // next request for it skips the network.
                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Remember that this URL caused a failure
                                lastBadUrl = audioItem.uri;

                                // Show whatever info we already have
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // Already tried this URL
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // The same callback receives results from both the asset and the remote task.
                TrackInfoCallback listener = new Radio110952$16(this, audioItem);
                if(audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try
                    {
                        String fileName = audioItem.uri;
                        // Assets live under the playlist's folder when one is set. Example: folder
                        // "radio" and uri "intro.mp3" open "radio/intro.mp3"; a null or empty
                        // folder opens "intro.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if((folder != null)&&(!"".equals(folder)))
                        {
                            fileName = folder + "/" + fileName;
                        }
                        task.execute(getAssets().openFd(fileName));
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                        {
                            // The dialog is removed and the info shown from a posted runnable, so
                            // this happens after onPrepareDialog has returned rather than while
                            // the dialog is still being prepared.
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up, for example after a restore with nothing pending. The progress
            // dialog is taken down at once, with a toast that no track info was got.
            if(handler != null)
            {
                handler.post(new Radio110952$18(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Mirrors the keys read in onCreate; the pending lookup item is written only when one exists,
     * and the scroll offset only while the info dialog is open with its view available.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if((showingTrackInfo)&&(trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A swatch colour of -1 means the toolbar image gave no colour, so the controls keep their
     * background; the swatch text colour is passed on either way and applyColorScheme treats -1
     * the same as no image.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor)
    {
        // If found, use colors of toolbar image, otherwise use toolbar theme
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if(llayout != null)
            {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(swatchTextColor);
    }

    /**
     * Tears down in this order: save the playlist, cancel the cache pass, unbind both services,
     * unregister the three receivers, drop view references and stop the timers, so nothing keeps
     * updating a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if(playlistExpandable && !Radio110952_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel anything in progress
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister our receivers
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release resources
        trackTitleView = null;
        seekBar = null;

        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(positionUpdater);
        }
        stopBlinkTimer();
        stopRefreshIndicator();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 3 go with the bind intent; the bound service is
        // delivered later through playbackConnection.
        if(!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
        {
            // Binding the cache service is what starts CacheSyncTask, through cacheConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state, position and track changes
        if(audioServiceReceiver == null)
        {
            // These five actions from the playback service update the controls;
            // AudioServiceReceiver drops them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService arrive on these two actions.
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist operations
        if(playlistManagerReceiver == null)
        {
            // Each playlist manager operation started here reports back on one of these actions,
            // including the error action that carries a status name.
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until the playback service is bound; the connection callback refreshes
        // again then.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position survives even if the process is ended while
        // in the background.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared on the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running would call back into this activity after it is gone, so it is
        // cancelled and the pending item forgotten.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the request code used when opening the system write-settings screen; on return the
        // permission state is read again, since the result code of that screen is not used here.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // The setting was enabled; retry the pending operation
                if((pendingRingtoneType != -1)&&(pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // The setting was not enabled; forget the pending operation
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coming back to an expandable playlist, the manager's saved status decides the work: after an
     * expansion the expansion is run again, and after a save the file is loaded with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110952_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                // Restore previously expanded playlist
                requestPlaylistExpansion();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                // Load previously saved playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Play, pause and stop are sent to the service as intents. Previous and next go to the service
     * only when it is playing this playlist; otherwise they just move the local current track and
     * redraw the list.
     */
    @Override
    public void onClick(final View v)
    {
        if(v != null)
        {
            final int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The service is given this playlist first so the track index in the intent
                    // refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current track, or index 0 when there is no
                    // playlist.
                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics event details (currently unused)
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // Change current track and redraw
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, showing a toast that names the new
                // state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Each click steps repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with
                // no playlist it counts as OFF, so the first click asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
        {
            return;
        }

        // Play the track at the given position
        playTrack(position);

        // Analytics event details (currently unused)
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id selects the action and its item id carries the row position, so
     * onContextItemSelected can act on the right track. Example: sharing row 7 arrives as group 4,
     * item id 7.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null)&&(playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the row has an item; without one the
                // menu gets a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as the feature switch; notification and alarm
            // sounds need only their switch.
            if((ringtoneAllowed)&&(hasTelephony()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable items that are not live streams.
            if((audioItem != null)&&(audioItem.isDownloadable())&&(!audioItem.type.isLiveStream()))
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 belongs to items this activity did not create, so
        // they go to the parent class.
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId())
        {
            case 1:
            {
                if(ringtoneAllowed)
                {
                    // Without write-settings access the user is first sent to the system screen;
                    // the same request is retried from onActivityResult when access is granted.
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        setRingtoneWithPermissionRequest(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        setRingtoneWithPermissionRequest(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        setRingtoneWithPermissionRequest(3, position);
                    }
                }
                break;
            }
            case 6:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        // Storing the item and showing dialog 3 is all that is needed here:
                        // preparing that dialog starts the lookup.
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4:
            {
                if(shareAllowed)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(Radio110952.this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 16:
            {
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track, so a click on another row does not stop unrelated playback.
                if((audioService != null)&&(playlist != null)&&(playlist.matches(audioService.getPlaylist()))&&(playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if((audioService != null)&&(playlist != null)&&(playlist.matches(audioService.getPlaylist()))&&(playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                if((audioService != null)&&(playlist != null))
                {
                    boolean refreshNeeded = false;
                    // Resetting the current track first resets it in the service. In both branches,
                    // getUri runs only while the cache service is bound, since it is the
                    // argument to setItemProgress.
                    if((playlist.matches(audioService.getPlaylist()))&&(playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    if(refreshNeeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 11:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if((audioItem != null)&&(audioItem.isDownloadable())&&(!audioItem.type.isLiveStream()))
                    {
                        // Separate request codes from RequestCodes.next are used for the play and
                        // load PendingIntents, so one does not replace the other or earlier ones
                        // for other tracks.
                        int requestCode = RequestCodes.next();

                        // Play the item when it's downloaded
                        final Playlist playlistToAutoPlay = playlist;
                        final String autoPlayTitle = audioItem.title;

                        // Create autoplay Intent
                        Intent autoPlayIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, Radio110952.this, AudioService.class);
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if(playlistToAutoPlay != null)
                        {
                            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlistToAutoPlay.id);
                        }
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110952_PlaylistManager.getActionPrefix());
                        if((autoPlayTitle != null)&&(!autoPlayTitle.isEmpty()))
                        {
                            autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", autoPlayTitle);
                        }

                        // Lets the service load the playlist when it is not in memory
                        Intent playlistLoadIntent = Radio110952_PlaylistManager.createLoadIntent(Radio110952.this, "Radio110952_playlist.json");
                        autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio110952.this, RequestCodes.next(), playlistLoadIntent, 0));

                        // Wrap the autoplay Intent in a PendingIntent
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(Radio110952.this, requestCode, autoPlayIntent, 0);

                        // Start download with play PendingIntent
                        if(autoPlayPendingIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same URI and
                            // PendingIntent so it plays once finished.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                // Let the cache service handle the download when it starts
                                Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Analytics event details (currently unused)
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if((audioItem != null)&&(audioItem.isDownloadable())&&(!audioItem.type.isLiveStream()))
                    {
                        // Queued without auto-play; when the cache service is not bound a DOWNLOAD
                        // intent with AUTOPLAY false is sent instead.
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            // Let the cache service handle the download when it starts
                            Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // A download can only be cancelled through a bound cache service; otherwise the
                // request is dropped.
                if((playlist != null)&&(audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                // Same as selecting list item
                playTrack(position);

                // Analytics event details (currently unused)
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        // Deleting goes directly through a bound service, or through a DELETE
                        // intent when the service is not bound.
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Let the cache service handle the deletion when it starts
                            Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Looks the time view up on first use, so calls made before the layout has it or after onStop
     * nulled it are safe no-ops.
     */
    private void setCurrentTimeText(final String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the track current in the playlist, hands the playlist to the service and starts the
     * play action for that index; the adapter must have an item at the position and the service
     * must be bound, or only the current index changes.
     */
    private void playTrack(final int position)
    {
        // Set the current track
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            selectedItem = (AudioItem)adapter.getItem(position);
        }
        if((selectedItem == null)||(audioService == null))
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
        startService(intent);

        // Bind to the service if not yet bound
        trackTitleView = null;
        if(!serviceBound)
        {
            // With no binding yet the play intent itself is used for the bind, so the connection
            // callback can refresh the controls once it arrives.
            bindingInProgress = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored before the view lookup so statusText stays right even when the view is
     * not found.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A record counts as cached only when the cache service resolves its name to a path and that
     * file exists; an empty or null name, or an unbound service, gives false.
     */
    private boolean isFileCached(final String fileName)
    {
        boolean result = false;
        if((audioCacheService != null)&&(fileName != null)&&(fileName.length() > 0))
        {
            result = new File(audioCacheService.getItemPath(fileName)).exists();
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has telephony; only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failed
     * check shows its own toast.
     */
    private void setTrackAs(final int trackIndex, final int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio110952.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if((!hasTelephony())&&(ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(Radio110952.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Radio110952.this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio110952.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio110952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio110952.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEvent()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays and save it as
     * Radio110952_playlist.json; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void requestPlaylistExpansion()
    {
        // Start repertoire expansion in background, take no further action
        final Intent expandIntent =
                new Intent("com.fenvanix.texasusa.Radio110952.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio110952_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Must be the same path used in onCreate, since that path is the id by which the two
        // playlists are matched.
        builder.path = "Radio110952/radio_playlist_481928_504518_110952";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template is passed to the manager through its static setter before the service is
        // started, because the intent carries only resource ids and file options.
        Radio110952_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110952_track_files);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110952_track_titles);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110952_track_descriptions);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110952_track_types);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110952_playlist.json");
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshIndicator();
    }

    /**
     * Records the first fully visible row (or 0 when none is fully visible), the playback state
     * name and the current track in this activity's private preferences; commit writes
     * synchronously so the values are on disk before the process may end.
     */
    private void savePlaybackPosition()
    {
        if(layoutManager != null)
        {
            // Save the first fully visible position in the list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the playlist to the list, scrolls to the saved row and then tries any pending
     * auto-play with the same rules as onServiceConnected, so auto-play happens whichever of
     * playlist or service becomes ready last.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter; later calls only swap its playlist, which keeps
            // the scroll position and listener wiring.
            recyclerView.setAdapter(new PlaylistAdapter(Radio110952.this, Radio110952.this, Radio110952.this, playlist, R.layout.audio_list_row_radio110952));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if((playlist == null)||(audioService == null))
        {
            return;
        }
        if(autoPlayTrack >= 0)
        {
            boolean playlistServiceSame = playlist.matches(audioService.getPlaylist());
            // Example: service stopped gives play; paused on another list gives play; paused on
            // this list or playing anything leaves it alone.
            if((audioService.isStopped())||((audioService.isPaused())&&!playlistServiceSame))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1; // Prevent redundant playback when playlist is reset
            autoPlayFirst = false;
        }
        else
        {
            if(autoPlayFirst)
            {
                boolean playlistServiceSame = playlist.matches(audioService.getPlaylist());
                if((audioService.isStopped())||((audioService.isPaused())&&!playlistServiceSame))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names written by
        // the mode setters.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Taken from the local playlist, then the service, then SEQUENTIAL; the value saved by
     * setShuffleMode is not read here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if(mode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingPlaylist()
    {
        // The controls and receivers treat the service as belonging to this screen only when its
        // playlist matches the one shown.
        return (audioService != null)&&(playlist != null)&&(playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The refresh item's action view is expanded to show progress; without the item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshIndicator()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item is available
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewUrl(final String url)
    {
        // A null URL never counts as new, so no lookup is started for it.
        return ( (url != null) && !url.equals(lastBadUrl) );
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Pause replaces play only when the service is playing this playlist; in every other case play
     * is shown and pause hidden.
     */
    private void updateControlVisibility(final boolean isPlaying)
    {
        boolean displayPause = isPlaying && isPlayingPlaylist() ? true : false;
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(displayPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(displayPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only when it is
     * playing this playlist. The title is set only while the view reference is null, so a title
     * set by broadcasts is not overwritten on every refresh.
     */
    private void refreshPlaybackUi()
    {
        if((audioService == null)||(!isPlayingPlaylist()))
        {
            return;
        }
        if(audioService.isActive())
        {
            if(trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
            if((audioService.isPlaying())&&(currentTimeView != null))
            {
                // Any pending update is removed before posting, so repeated refreshes do not start
                // parallel update chains.
                currentTimeView.removeCallbacks(positionUpdater);
                currentTimeView.postDelayed(positionUpdater, 1000L);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updateControlVisibility(audioService.isPlaying());
    }

    /**
     * The manager reads the file in the background and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; a missing or too-old file leads to an expansion from
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent loadIntent =
                new Intent("com.fenvanix.texasusa.Radio110952.PlaylistManager.action.LOAD", null,
                        Radio110952.this, Radio110952_PlaylistManager.class);
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110952_playlist.json");
        loadIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.fenvanix.texasusa.Radio110952.PlaylistManager.action.SAVE", null,
                        Radio110952.this, Radio110952_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110952_playlist.json");
        // The manager saves whatever playlist is set through its static setter when the intent is
        // handled.
        Radio110952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the local and the service playlist, then persists the mode name. A null or empty
     * message changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        // Set the shuffle mode on local and service playlists
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        // The service's playlist may be a separate object from the local one, so both are changed.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the state of shuffle when set explicitly; otherwise, quietly change setting.
        if((message != null)&&(message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // Set the repeat mode on service and local playlists
        if(audioService != null)
        {
            // The service is told through its own setter, and the local playlist gets the same
            // value so the indicator cycle reads the new mode.
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the state of repeat when set explicitly; otherwise, quietly change setting.
        if((message != null)&&(message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Can be called from lookup callbacks, so it clears the lookup state at once and posts the
     * dialog work to the handler's thread. The wait dialog is removed before the info dialog is
     * filled and shown, and the scroll offset is reset for the new content.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        metadataTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title becomes the item title, a blank line and the current song,
     * for example "Station" + two line separators + "Song"; the stream block lists status,
     * listeners, peak, maximum and bitrate. Artist, album and year are always blanked here, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        String shoutcastText;
        // The stream block is built only when the info is non-null and not the very object
        // StreamInfo.empty() returns (compared by reference).
        if((streamInfo != null)&&(streamInfo != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero status is shown as online, zero as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void startBlinkTimer()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinkTimer()
    {
        // The view is made visible again whichever phase the blink was in, so stopping never
        // leaves the time hidden.
        if((blinkTimer != null)&&(currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null text is ignored; otherwise one toast is reused so each new message replaces
     * the last.
     */
    private void showToast(final String text)
    {
        if((text != null)&&(text.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access became a separate user grant in API 23; older versions always
        // report true.
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device that reports no phone type lacks telephony; a missing TelephonyManager is
        // treated as having it.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; 50 is the result code onActivityResult checks. Declining or cancelling clears
     * the pending request.
     */
    private void setRingtoneWithPermissionRequest(final int requestType, final int trackIndex)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        showDialogWithOkCancel(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        // Forget the pending operation
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                // Forget the pending operation
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Runs the ringtone operation once storage write permission is held. Otherwise the permission
     * is requested with the ringtone type (1 to 3) as request code, so onRequestPermissionsResult
     * knows which type to set; the pending fields stay filled until that result arrives.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackIndex)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Determine if additional explanation should be given to the user
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showDialogWithOkCancel(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRingtoneType is still set at this point, so it serves as
                                // the request code.
                                ActivityCompat.requestPermissions(Radio110952.this, new String[]{permission}, pendingRingtoneType);
                                break;
                            }
                            default:
                            {
                                // Forget the pending operation
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Forget the pending operation
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            }
            return;
        }

        // We already have permission; perform the operation
        switch(requestType)
        {
            case 1:
            {
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }
        // After a direct run the pending request is finished, so it is cleared.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * backing out of the dialog reaches the separate cancel listener instead.
     */
    private void showDialogWithOkCancel(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Radio110952.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions; a result with
     * empty arrays, as when the request is interrupted, counts as denied. The pending request is
     * cleared for every code, including those passed to the parent class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if((grantResults.length > 0)&&(grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Forget the pending operation
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(final int ringtoneType)
    {
        int id = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    /**
     * Chooses the text colour from the toolbar theme when sourceColor is -1, otherwise uses
     * sourceColor directly, then tints the play, pause and stop icons and colours the title and
     * time text.
     */
    private void applyColorScheme(final int sourceColor)
    {
        if(sourceColor == -1)
        {
            // There was no toolbar image; use toolbar theme for text and icons
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
            }
        }
        else
        {
            textColor = sourceColor;
        }
        subtextColor = textColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            // The secondary colour is derived from the theme colour and the chosen text colour.
            subtextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null)
        {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null)
        {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null)
        {
            tv.setTextColor(textColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null)
        {
            tv.setTextColor(textColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if(iv != null)
        {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping what it is playing. A
     * service holding a different playlist id is left alone, and the current index is recomputed
     * when the service's index no longer points at its current item.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if((audioService != null)&&(newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(servicePlaylist != newPlaylist)
                {
                    // Only sync when the service and activity have the same playlist IDs
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Verify current index on service is same as activity
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 2 but its current item was moved to index 5
                    // in the new list, so the item is searched for in the new list, by object and
                    // then by URI, and 5 becomes current.
                    if((curIndex == -1)||(!AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())))
                    {
                        // Use the service's current audio item as the current item for the new list
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            curIndex = newPlaylist.indexOf(audioItem);
                            if(curIndex == -1)
                            {
                                curIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else
                        {
                            curIndex = -1;
                        }
                    }

                    // Set the current index
                    if(newPlaylist.isValidIndex(curIndex))
                    {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // Copy player state so it will be preserved
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the service's playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the results from SetRingtoneService; neither the success nor the error action
     * changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the outcomes of playlist manager operations. Loaded and expanded playlists replace
     * the local one, with repeat reset to OFF and the current shuffle mode kept, and are passed to
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isSameList = false;
                if(audioService != null)
                {
                    // Worked out before the playlist is replaced: an empty service or one already
                    // on the old list should follow the new list too.
                    isSameList = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio110952_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is handed back to the manager for saving, since its modes
                    // were just changed here.
                    savePlaylist();
                    if(isSameList)
                    {
                        // audioService is non-null here because isSameList can only be true when
                        // it was set.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A service left paused on this playlist makes the time blink, as after
                    // binding.
                    if((audioService != null)&&(isPlayingPlaylist())&&(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinkTimer();
                    }
                }
            }
            else if("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the repertoire so it will get saved for next time
                requestPlaylistExpansion();
            }
            else if("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameList = false;
                if(audioService != null)
                {
                    isSameList = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio110952_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            }
            else if("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.fenvanix.texasusa.Radio110952.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned back into the enum; only an expansion error needs the
                // spinner stopped, since loads and saves do not start it.
                String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshIndicator();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from playback service broadcasts, and only while the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(!isPlayingPlaylist())
            {
                // Ignore events while the service is not playing this playlist
                return;
            }
            if("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // The state name in the broadcast is turned back into the enum for the switch.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    default:
                        break;
                    case Paused:
                    {
                        updateControlVisibility(false);
                        startBlinkTimer();
                        break;
                    }
                    case Stopped:
                    {
                        // On stop the seek bar and time go back to zero, blinking stops and the
                        // title is blanked unless it already reads no_track.
                        resetSeekBar();
                        updateControlVisibility(false);
                        stopBlinkTimer();
                        if((statusText != null)&&(!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // While preparing, the title shows the now-playing text and the controls
                        // already show pause, so the button responds before audio starts.
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinkTimer();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        stopBlinkTimer();
                        break;
                    }
                }
                // Every state change redraws the rows, which show each track's playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position comes in the broadcast itself, defaulting to 0 when missing;
                    // the seek bar is updated only while it is still held.
                    final int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    final int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty now-playing text shows no_track; "Song" while the service is
                // stopped shows "" unless the title already reads no_track, in which case "Song"
                // is shown.
                final String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                String status = "";
                if((nowPlayingText == null)||(nowPlayingText.length() == 0))
                {
                    // There is no track title
                    status = getString(R.string.no_track);
                }
                else
                {
                    // There is a track title
                    status = nowPlayingText;
                    if((audioService != null)&&(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        // Blank the title after a stop unless it already shows 'No Track'
                        if((statusText != null)&&(!statusText.equals(getString(R.string.no_track))))
                        {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action
            }
            else if("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing; onPostExecute redraws the list only when some record changed. The loops
     * check for cancellation on each item, since onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110952 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            if(isCancelled())
            {
                return;
            }
            if(((Boolean)result).booleanValue())
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            if((activity.playlist != null)&&(activity.audioCacheService != null))
            {
                // Both are read once for the whole pass rather than per item.
                final boolean cacheEnabled = NetworkState.isExternalStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // When the service is on another playlist, an empty placeholder stands in for
                    // its current item.
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < playlistSize; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String fileName = audioItem.uri;
                        boolean isCurrentPlaylistItem = audioItem.isSameAs(currentServiceItem);
                        if(activity.audioCacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A record marked downloaded whose file is gone, or whose storage is
                            // unavailable, is marked not downloaded.
                            if(cacheItem.downloaded)
                            {
                                boolean isCached = (cacheEnabled && activity.isFileCached(cacheItem.fileName));
                                if(!isCached)
                                {
                                    activity.audioCacheService.setItemDownloaded(fileName, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // The reverse case: state says DOWNLOADED but the flag does not. A
                                // file that exists sets the flag; a missing one resets the state
                                // to NONE.
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check whether the downloaded file is still there
                                    boolean isCached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if(isCached)
                                    {
                                        activity.audioCacheService.setItemDownloaded(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;

                            // Resume queued downloads if downloads are allowed
                            if((downloadAllowed)&&(cacheStatus == CacheItem.CacheState.QUEUED))
                            {
                                if((audioItem.isDownloadable())&&(!audioItem.type.isLiveStream())) // Don't try to download live streams
                                {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }

                            // Ensure that playing and streaming items were not left that way if they were aborted
                            else if((cacheStatus == CacheItem.CacheState.PLAYING)||
                                    (cacheStatus == CacheItem.CacheState.STREAMING))
                            {
                                // PLAYING or STREAMING left on any item other than the service's
                                // current one in this playlist is reset to STOPPED, because that
                                // playback did not finish cleanly.
                                if((!isActive)||(!isCurrentPlaylistItem))
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Correct the status of the current audio item if needed
                        if(isActive)
                        {
                            if(isCurrentPlaylistItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run, since there is no
                    // playing state to compare against.
                    int playlistSize = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < playlistSize; ++trackIndex)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String fileName = audioItem.uri;
                        if(activity.audioCacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if(cacheItem.downloaded)
                            {
                                boolean isCached = (cacheEnabled && activity.isFileCached(cacheItem.fileName));
                                if(!isCached)
                                {
                                    activity.audioCacheService.setItemDownloaded(fileName, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isCached = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                if(isCached)
                                {
                                    activity.audioCacheService.setItemDownloaded(fileName, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is boxed for the raw AsyncTask and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
