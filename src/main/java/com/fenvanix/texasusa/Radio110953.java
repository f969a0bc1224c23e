/*
 * Shows a radio playlist and drives playback through a bound audio service, with per-track context
 * actions for track details, ringtone and alarm sounds, sharing and download caching. The playlist
 * is either built in memory from resource arrays or, when expandable, loaded from or expanded into
 * a saved JSON file by a playlist manager service whose results come back as local broadcasts.
 * onStart binds the audio and cache services and registers three receivers; onStop saves the
 * playlist, unbinds and unregisters. Once the cache service connects, CacheSyncTask reconciles
 * cache records with files on disk and with the current playback in the background. Setting a
 * ringtone runs as a chain of a write-settings check, a storage permission and SetRingtoneService,
 * with pendingRequestCode and pendingTrackIndex carrying the request across dialogs and callbacks.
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
 * Acts as the click handler for the control views, picked out by view ID, and as both the
 * item-click and context-menu listener of PlaylistAdapter, which is why updatePlaylistView passes
 * this activity to the adapter three times.
 */
public class Radio110953 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Ringtone-type codes serve both as context-menu group IDs and as runtime-permission request
     * codes. onContextItemSelected and onRequestPermissionsResult both switch on these same three
     * values, and setRingtoneOrRequestPermission maps each one to its RingtoneManager type.
     */
    static final int SET_RINGTONE = 1;

    static final int SET_NOTIFICATION_SOUND = 2;

    static final int SET_ALARM_SOUND = 3;

    /**
     * Group ID for the per-track share entry. It shares one number space with the ringtone codes
     * and the MENU_TRACK group IDs, so all context-menu groups must stay distinct from one
     * another.
     */
    static final int MENU_SHARE = 4;

    /**
     * Managed-dialog IDs passed to showDialog and removeDialog. They reuse values held by some
     * menu group constants without conflict, because dialog IDs and menu group IDs are never
     * compared with each other.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group IDs for track actions. onCreateItemContextMenu adds every entry with the
     * group set to the action and the item ID set to the track index, so onContextItemSelected
     * reads the action from getGroupId and the track from getItemId.
     */
    static final int MENU_TRACK_INFO = 6;

    static final int MENU_TRACK_CACHE_AUTOPLAY = 11;

    static final int MENU_TRACK_CACHE_STORE = 12;

    static final int MENU_TRACK_CACHE_CANCEL = 13;

    static final int MENU_TRACK_PLAY = 14;

    static final int MENU_TRACK_RESUME = 15;

    static final int MENU_TRACK_PAUSE = 16;

    static final int MENU_TRACK_STOP = 17;

    static final int MENU_TRACK_DELETE = 18;

    static final int MENU_TRACK_CACHE_DELETE = 19;

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Inflated once by onCreateDialog for the track-info dialog, filled by onPrepareDialog each
     * time the dialog is shown, and read by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView = null;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState saves it and
     * onPrepareDialog applies it after layout, so a dialog rebuilt after rotation reopens at the
     * same place.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track-info dialog sections. showTrackInfo fills them, onPrepareDialog hides
     * any section whose text is null or empty, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be redrawn without fetching again.
     */
    String trackInfoShoutcast;

    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoDescription;

    /**
     * URI that isNewHtml compares against. When a live stream's URI equals it, onPrepareDialog
     * skips the stream-info request and opens the dialog with empty info; null matches no URI. It
     * is kept in the saved state, and volatile makes a write from any thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is meant to be open. showTrackInfo sets it and the dialog's
     * OK and cancel listeners clear it. onPrepareDialog checks it before filling the view, and
     * onSaveInstanceState checks it before reading the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource track lists must be expanded by the playlist manager service rather
     * than built in memory. It decides whether onCreate loads a saved playlist and whether
     * onRestart and onStop reload or save it.
     */
    private boolean playlistExpandable;

    /**
     * Decides in onCreateOptionsMenu whether the refresh entry is kept. On a fresh start onCreate
     * gives it the same value as playlistExpandable, and it is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Each receiver is non-null exactly while registered. onStart creates and registers one only
     * when its field is null, and onStop unregisters it and sets it back to null, so repeated
     * start and stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    /**
     * Track whose details are being fetched while the progress dialog is up. A non-null value
     * marks an open fetch: it is saved as a parcelable, and after recreation the restored progress
     * dialog's onPrepareDialog starts a new fetch for it. showTrackInfo and a cancel clear it.
     */
    AudioItem gettingTrackItem;

    /**
     * Running details fetch. onPrepareDialog starts it, showTrackInfo sets it to null when results
     * arrive, and both the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text given to setTrackTitle. It is saved and reapplied on recreation, and the Stopped
     * and now-playing-text broadcasts compare it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText = null;

    /**
     * -1 means not yet chosen. onCreate replaces it with the app accent color, which the share
     * fallback passes to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Ringtone request carried across the permission dialogs and the system settings screen; -1 in
     * either field means nothing is pending. setRingtoneOrRequestPermission and
     * requestWriteSettingsPermission set both, and each end of the flow (grant, denial, cancel)
     * resets both.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Control views are looked up lazily on first use and then cached. onStop and playTrack drop
     * trackTitleView, so the next updatePlaybackUi finds it null and rewrites the title from the
     * service. seekBar is looked up only in the Stopped broadcast handler, so it stays null until
     * then.
     */
    private ImageButton playButton = null;

    private ImageButton pauseButton = null;

    private ImageButton stopButton = null;

    private TextView trackTitleView = null;

    private SeekBar seekBar = null;

    private TextView timeView = null;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single reused Toast, so quick toggles of shuffle or repeat replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Background color for the music controls, set by onToolbarSwatchReady when the swatch is not
     * -1.
     */
    private int swatchColor;

    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarColors
     * overwrites it unless it gets -1 and no toolbar theme attribute resolves; only then is this
     * initial value used.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * audioService is set from the binder in audioConnection. serviceBound is true from connection
     * until onStop unbinds. serviceBinding is set when bindService is called and cleared by onStop
     * together with serviceBound, so onStart does not bind a second time while a connection is
     * still pending.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service and its bound flag, both set by cacheConnection. The download context actions
     * start the service with an intent instead when this is null.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;

    /**
     * These flags gate both adding the ringtone, notification-sound and alarm-sound entries in
     * onCreateItemContextMenu and acting on them in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates the per-track share entry. shareActionVisible separately keeps or removes the share
     * item of the options menu.
     */
    private boolean shareEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Refresh item from the last created options menu. It is null when no menu exists yet or
     * refresh was removed, and showRefreshProgress then only records progressPending.
     */
    private MenuItem refreshMenuItem = null;

    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu replays
     * showRefreshProgress, and the flag survives recreation.
     */
    private boolean progressPending = false;

    protected RecyclerView playlistView = null;

    protected LinearLayoutManager layoutManager = null;

    /**
     * Playlist shown in the list. When the audio service already holds a matching playlist, the
     * connection callback replaces this with the service's instance, so the list and the service
     * then share the current index and playback state.
     */
    private Playlist playlist = null;

    private CacheServiceHolder pendingLoader = null;
    private CacheSyncTask cacheTask = null;

    /**
     * Created on the thread that builds the activity, the main thread, so Runnables posted from
     * fetch callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * One-shot request to start track 0 on a fresh launch that did not come from a notification.
     * Whichever of the audio connection callback and updatePlaylistView first has both a playlist
     * and the service consumes it, and clears it whether or not playback started.
     */
    private boolean autoPlayPending = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh creation
     * so rotation does not replay it; -1 means none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private boolean configChanging = false;

    /**
     * Connection to the audio service. On connect it refreshes the playback UI, resumes blinking
     * if this playlist is paused, settles which playlist object the service and the list use, and
     * then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder only carries a reference to the service; later steps still test
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI refresh comes first, so buttons and time reflect a service that was already
            // playing before any autoplay decision is made.
            updatePlaybackUi();

            // A service already paused on this playlist shows the blinking time at once on
            // reconnect, as the Paused broadcast would.
            if ((audioService != null) && (isPlaylistPlaying())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState
                        .Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService
                        .getPlaylist();
                // An empty service gets this playlist without starting it. A service holding a
                // matching playlist wins instead, and the adapter is switched to the service's
                // instance so row states follow the service. A service holding some other playlist
                // is left untouched.
                if ((audioServicePlaylist == null)
                        || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(
                            audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView
                                        .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist, so a track of this same playlist that the user paused is not
                // restarted. For example, with the service paused on another station's list,
                // canAutoPlay is true and track 0 starts here.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent is used before the generic request, and both
                // markers are cleared even when canAutoPlay is false, so autoplay is attempted at
                // most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // serviceBinding stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects and loads the cache files, then
     * starts CacheSyncTask, which needs the bound service to read cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Selection and loading of the cache happen before the sync task is created, so the
            // task reads records already loaded for this activity's cache file.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Radio110953_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task holds this activity explicitly because it reads the playlist and both
            // services off the main thread; onStop cancels it.
            cacheTask.radio = Radio110953.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops pendingLoader, and cacheBound false lets the
            // next onStart bind again.
            pendingLoader = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the time view and then inverts it, so the view
        // alternates between visible and invisible. onStop and the Preparing, Stopped and Playing
        // broadcasts stop the blinker and leave the view visible.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling position poll. It reads the service position, moves the seek bar if one
     * was found, writes the time, and posts itself again after 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. updatePlaybackUi removes
     * pending callbacks before posting, keeping a single loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the time then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on whichever view exists, the seek bar when found,
                    // otherwise the time view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(formatTime(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then whichever of album, artist and year are
     * non-empty, comma-separated in that order inside parentheses, then the item URI when the item
     * has a link. For title Song, no album, artist Band and year 1999 the inner text is Song
     * (Band, 1999). The inner text always goes through the listening_to string, even when it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum =
                        ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist =
                        ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear =
                        ((trackYear != null) && (trackYear.length() > 0));

                // Parentheses appear only when at least one of album, artist and year is present;
                // otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";

                    if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasArtist)
                            nowPlaying += ", " + trackArtist;
                        if (hasYear)
                            nowPlaying += ", " + trackYear;
                    } else if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasYear)
                            nowPlaying += ", " + trackYear;
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }

                // A linkable item gets its URI appended after a space, so the shared text carries
                // a playable link.
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI stands in alone, and it is not appended a second time as
                // a link.
                String uri = item.uri;
                if ((uri != null)
                        && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First step of setting a ringtone once writing settings is allowed. It records the request in
     * the pending fields before anything else, because the rationale dialog and
     * onRequestPermissionsResult run later and read them back. Without storage-write permission it
     * either explains and then asks, or asks at once, using the ringtone type as request code;
     * with permission it applies the ringtone immediately and clears the pending fields.
     */
    private void setRingtoneOrRequestPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                Radio110953.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an explanation should
            // be shown; confirming it requests the permission, and any other outcome abandons the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio110953.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio110953.this,
                                                new String[] {Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any unexpected button value, abandons the
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(Radio110953.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside the three codes applies nothing but still clears the pending fields.
            switch (type) {
                case SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources. Callers
     * pass either 0 or 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent =
                new Intent("com.fenvanix.texasusa.Radio110953.PlaylistManager.action.LOAD",
                        null, this,
                        Radio110953_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110953_playlist.json");
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Opens the track-info dialog for an item with optional stream info. It may be called from a
     * fetch callback, so all view work is posted to the main-thread handler. The task and item
     * fields are cleared first, so the progress dialog's cancel listener no longer finds a task to
     * cancel. The posted step removes the progress dialog, fills the trackInfo fields and calls
     * showDialog, which runs onPrepareDialog to copy them into the view.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // The shared empty StreamInfo, compared by identity, counts as no info: only
                    // the item title is used and the stream status section stays empty and hidden.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine =
                                System.getProperty("line.separator");

                        // When the stream reports a song, the title section shows the item title,
                        // a blank line, and then the song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newLine
                                    + newLine
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status =
                                getString(info.status != 0 ? R.string
                                        .metadata_status_online : R
                                        .string.metadata_status_offline);
                        shoutcastText = status + newLine
                                + getString(R.string
                                .metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) +
                                newLine + getString(R.string
                                .metadata_peak_listeners,
                                info.peakListeners) +
                                newLine + getString(R.string
                                .metadata_max_listeners,
                                info.maxListeners) +
                                newLine + getString(R.string
                                .metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so values from an earlier track do not
                    // remain; onPrepareDialog then hides their sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a freshly opened dialog starts at the top;
                    // only a dialog restored after recreation uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    boolean fetchHtml = isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * Shows a two-button confirmation. The same click listener serves OK and Cancel, so callers
     * tell them apart by the which argument, and the cancel listener covers dismissal without a
     * button.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(
                        android.R.string.ok, onClickListener).setNegativeButton(
                        android.R.string.cancel, onClickListener).setOnCancelListener(
                        onCancelListener).create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * on and the service holds this playlist; in every other case play shows, so a service playing
     * another station leaves this screen offering play.
     */
    private void updatePlayButtons(boolean startPlaying) {
        boolean isPlaying =
                startPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ?
                    View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI always yields false, and a
     * null lastBadHtml lets every non-null URI through.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Step taken before the storage permission when the app may not write system settings. It
     * stores the request and asks for confirmation; OK opens the system screen for this package
     * with request code 50, and onActivityResult re-checks and continues into
     * setRingtoneOrRequestPermission. Cancel or dismissal abandons the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Applies a shuffle mode to both the list's playlist and the service's playlist, which can be
     * separate objects, and stores its name under PLAYLIST_MODE so getPlaylistMode reads it back
     * on later launches. A toast appears only when text is given: the shuffle indicator passes
     * one, the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences state = getAudioPreferences();
        if (state != null) {
            SharedPreferences.Editor prefsEditor = state.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Same pattern for the repeat mode: the service is told through setRepeatMode, this playlist
     * gets the field directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences state = getAudioPreferences();
        if (state != null) {
            SharedPreferences.Editor prefsEditor = state.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Carries the playback position from the service's current playlist onto a newly loaded or
     * expanded one, then hands the new one to the service. If the service holds a different
     * playlist that does not match, the method returns without touching the service. If the
     * service has no playlist, the new one is simply handed over.
     */
    private void setPlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.matches(newPlaylist))
                        return;

                    // The service's stored index is trusted only if it still points at the item
                    // actually playing; otherwise the playing item is looked up in the new
                    // playlist, first by item and then by URI. For example, a track playing at
                    // index 4 that sits at index 2 after expanding is found at 2.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(
                            audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Playback state is copied whenever the service had a playlist, including when
                // both are the same object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created once with empty text and
     * then reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the tint for the controls. A color of -1 asks for one derived from the toolbar
     * theme's foreground; any other value is used as given, and the secondary color is derived
     * from the theme and the primary. Play, pause and stop icons are tinted with SRC_IN, which
     * keeps their shape but replaces their color, and the title and time text take the same color.
     */
    private void applyToolbarColors(int colorFromSwatch) {
        if (colorFromSwatch == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorFromSwatch = ThemeUtils.getForegroundColor(
                        ThemeUtils.resolveColor(this, themeId));
                this.primaryColor = colorFromSwatch;
            }
        } else {
            this.primaryColor = colorFromSwatch;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveColor(this, themeId), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a track as ringtone, notification or alarm sound once permissions are in place. It
     * checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony; each failed check shows a long toast. The work goes to SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a device without a phone;
                        // notification and alarm sounds still go through.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio110953.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and caches it; later calls write to the cached view.
     */
    private void setTimeText(String text) {

        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Starts a track by index. The index is set on this playlist first and the item is read
     * through the adapter; without an item or a service nothing more happens. The service gets
     * this playlist and a play intent carrying the index. Dropping trackTitleView makes the next
     * updatePlaybackUi rewrite the title from the service. Without a bound service it binds, so
     * the connection callback refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter =
                (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context
                        .BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Records the text in statusText for saving and for the no-track comparisons before writing it
     * to the title view.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(id);
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A bare
     * expander with path, load mode, the stored shuffle mode and repeat off is registered as the
     * manager's current playlist, then the EXPAND request names the four resource arrays and asks
     * the manager to save to the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.texasusa.Radio110953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio110953_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110953/radio_playlist_481928_504518_110953";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110953_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110953_track_files);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110953_track_titles);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110953_track_descriptions);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110953_track_types);
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110953_playlist.json");
        expandIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, restores the scroll position, then consumes any
     * autoplay request. The adapter is created once with this activity as context, click listener
     * and context-menu listener; later calls only swap its playlist. The scroll index is the one
     * savePlaybackState stored in the activity's private preferences.
     */
    private void updatePlaylistView() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio110953));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay follows the same rule as the audio connection callback: only when the service
        // is stopped or paused on another playlist. An explicit track clears both markers; with
        // nothing pending the method returns early.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: a stored name wins, then this playlist's mode, then the service's
     * mode, and SEQUENTIAL when none of them exists. In this class only setPlaylistMode writes the
     * key, always with an enum name that valueOf can parse.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences state = getAudioPreferences();
        String storedMode = (state != null) ? state.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index in the activity's private preferences. Nothing is saved before the
     * layout manager exists. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor prefsEditor = state.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the service holds a playlist matching this one, whether it
     * is playing, paused or stopped. Most UI updates and all audio broadcasts are gated on it, so
     * a service busy with another playlist does not change this screen.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needed no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means there is none.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * progressPending records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh indicator and drops any deferred request; it also works when no menu
     * exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Refreshes title, time and buttons from the service, only while it holds this playlist. For
     * an active service the title is rewritten only when the title view is not cached, which
     * playTrack and onStop arrange; the time comes from the position, and while playing the
     * position loop is restarted after removing any pending tick. An inactive service shows 0:00.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlaylistPlaying())) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the current playlist with the playlist manager and asks it to write the JSON file;
     * the matching PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvanix.texasusa.Radio110953.PlaylistManager.action.SAVE",
                null, this, Radio110953_PlaylistManager.class);
        saveIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME",
                "Radio110953_playlist.json");
        Radio110953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission's trip to the system settings
     * screen. The result code is not used: canWriteSettings decides, and if the grant is now
     * present and a request is pending the flow continues into the storage-permission step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a per-track context entry: the group ID names the action and the item ID is the
     * track index. Recognised groups end with true, either by an early return or by leaving the
     * switch; unknown groups and an item ID of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // The item is stored before showDialog because the progress dialog's
                // onPrepareDialog reads gettingTrackItem to start the fetch, whose result later
                // opens the info dialog.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case SET_RINGTONE: {
                    // Without the write-settings grant the system settings screen comes first;
                    // with it, the storage-permission step runs directly.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneOrRequestPermission(SET_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(SET_RINGTONE, itemId);
                        return true;
                    }
                    break;
                }
                case SET_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneOrRequestPermission(SET_NOTIFICATION_SOUND,
                                    itemId);
                        else
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND,
                                    itemId);
                        return true;
                    }
                    break;
                }
                case SET_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneOrRequestPermission(SET_ALARM_SOUND,
                                    itemId);
                        else
                            requestWriteSettingsPermission(SET_ALARM_SOUND,
                                    itemId);
                        return true;
                    }
                    break;
                }
                // Shares the selected track's text as plain text, with the app name as fallback
                // for an empty text; a missing playlist or item shows a toast instead.
                case MENU_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Queues a download. A bound cache service is called directly; otherwise the
                // service is started with a DOWNLOAD intent and autoplay off.
                case MENU_TRACK_CACHE_STORE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)
                                && (audioItem.isDownloadable())
                                && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Downloads a track and plays it when done. The play intent for the audio service
                // carries the track index, playlist id, manager prefix, title and a PendingIntent
                // that reloads this playlist's JSON file, so the service can rebuild the list even
                // if this activity is gone. The cache service fires the wrapping PendingIntent
                // after the download.
                case MENU_TRACK_CACHE_AUTOPLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null)
                                && (audioItem.isDownloadable())
                                && (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // Extras are not part of PendingIntent matching, so with a shared code
                            // and flags 0 a later request could receive an earlier PendingIntent
                            // carrying the old track's extras.
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent resultIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                    null, this, AudioService.class);
                            resultIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemId);
                            resultIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                resultIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            resultIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio110953_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty()))
                                resultIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", trackTitle);

                            Intent loaderIntent =
                                    Radio110953_PlaylistManager
                                            .createLoadIntent(this,
                                                    "Radio110953_playlist.json");
                            resultIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0));

                            PendingIntent resultPendingIntent =
                                    PendingIntent.getService(this,
                                            requestId, resultIntent, 0);

                            // A null PendingIntent is reported with a toast, and the entry still
                            // counts as handled.
                            if (resultPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service receives the PendingIntent directly; otherwise
                            // it travels as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true,
                                        resultPendingIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                                        resultPendingIntent);
                                startService(serviceIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the entry is still reported
                // as handled.
                case MENU_TRACK_CACHE_CANCEL: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Removes the cached file, either through the bound service or through a DELETE
                // intent.
                case MENU_TRACK_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Play and resume both start the track by index, and playTrack hands the playlist
                // to the service.
                case MENU_TRACK_PLAY:
                case MENU_TRACK_RESUME: {
                    playTrack(itemId);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the current track of the playlist the service holds;
                // for any other row nothing is sent.
                case MENU_TRACK_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist)) && playlist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_TRACK_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist)) && playlist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Resets the track instead of deleting anything: for the current track the service
                // rewinds, the cache record's progress is set to 0, and the list redraws. It needs
                // either the current track or a bound cache service.
                case MENU_TRACK_DELETE: {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist)) && playlist.isCurrentIndex(itemId);

                        if ((isCurrentTrack) || (cacheService != null)) {
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                            }

                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(
                                                itemId),
                                        0);
                            }

                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the list
     * and its layout manager exist before any playlist is shown, and saved state is restored
     * before the playlist source is chosen, since showingTrackInfo and the expandable flags feed
     * that choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110953_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            // View.NO_ID lets the inflated layout keep its own ID; a null inflate result hides the
            // stub.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
                musicStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView =
                (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so RecyclerView can skip relaying out
        // the container.
        playlistView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getAccentColor(this);

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // A saved fetch in progress also counts as showing info; either one later makes
            // loadPlaylist use an age limit of 0 instead of one day.
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            gettingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay extras are honoured only on a fresh creation; a recreated activity gets -1
            // and no pending autoplay, so rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack",
                    -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification also suppresses autoplay of track 0.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // While the manager is already loading or expanding, no new request is sent. The flags are
        // recomputed only on a fresh start, and the refresh indicator resumes if an expansion is
        // running.
        if (Radio110953_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(Radio110953.this,
                                R.array.Radio110953_track_types,
                                R.array.Radio110953_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio110953_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(
                    Radio110953.this,
                    R.array.Radio110953_track_types,
                    R.array.Radio110953_track_files);

            // Expandable playlists come from the manager, which answers by broadcast; otherwise
            // the playlist is built in memory from the four resource arrays and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = (showingTrackInfo || wasShowingTrackInfo) ?
                        0L :
                        86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio110953/radio_playlist_481928_504518_110953";
                Playlist.PlaylistExpander tracksExpander =
                        expander.withResources(this,
                                R.array.Radio110953_track_files,
                                R.array.Radio110953_track_titles,
                                R.array.Radio110953_track_descriptions,
                                R.array.Radio110953_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                updatePlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the theme-derived color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per ID and caches the result, and
     * onPrepareDialog runs before every showing. removeDialog discards the cached dialog so the
     * next showDialog creates a fresh one. The framework also re-shows managed dialogs after
     * recreation, which is why the info fields and gettingTrackItem are saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int whichButton) {
                        // Both OK and cancel mark the dialog closed, so it is neither refilled nor
                        // its scroll offset saved.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one; once showTrackInfo has cleared trackInfoTask, a
                // cancel does nothing.
                dialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the action bar with a share icon, or removed. The refresh item
     * is kept only when refreshNeeded, and a progress request made before the menu existed is
     * applied now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // A running fetch is cancelled and dropped together with the pending item and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether the base class also receives the selected item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before re-expanding, so updatePlaylistView can scroll
            // back when the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's now-playing text while it is active, unless
            // that text is the no-track placeholder, plus the current item's link; otherwise it is
            // built from this playlist's current item. An empty result falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ((currentAudioItem != null) && (currentAudioItem.hasLink())) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentAudioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;

            // Stop goes to the service as an intent; the item counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the base class receives
            // the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist
                            .RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist
                            .RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Before each showing of the progress dialog it starts the details fetch for gettingTrackItem;
     * before each showing of the info dialog it copies the trackInfo fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    // Live streams get status from a StreamInfoTask unless isNewHtml rejects the
                    // URI, in which case the dialog opens with empty info.
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        boolean fetchHtml = isNewHtml(audioItem.uri);

                        if (fetchHtml) {
                            gettingTrackItem = audioItem;

                            StreamInfoTask.ResultListener callback = new Radio110953$15(this, audioItem);
                            trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask)trackInfoTask).execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Stored tracks: a bundled asset is read through its file descriptor,
                        // anything else by URI with RemoteInfoTask; results reach the callback
                        // built with this activity and the item.
                        gettingTrackItem = audioItem;

                        TrackInfoCallback callback = new Radio110953$16(this, audioItem);

                        boolean isAssetFile = audioItem.isAsset();

                        if (isAssetFile) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String audioFileName = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // An asset lives under the playlist folder when one is set: folder
                                // tracks and URI a.mp3 open tracks/a.mp3.
                                if ((audioFolder != null) && (!"".equals(audioFolder)))
                                    audioFileName = audioFolder + "/" + audioFileName;
                                AssetFileDescriptor descriptor =
                                        getAssets().openFd(audioFileName);
                                ((AssetInfoTask)trackInfoTask).execute(descriptor);
                            } catch (IOException e) {
                                // A missing asset still opens the dialog with the item's own title
                                // and description, posted so it runs after prepare returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask)trackInfoTask).execute(audioItem.uri);
                        }
                    }
                } else {
                    // The progress dialog was shown with no item, which happens when it is
                    // restored without a saved item. It is removed on the next main-thread pass
                    // with a failure toast instead of during prepare.
                    if (handler != null) {
                        handler.post(new Radio110953$18(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Fills the info dialog only while it is meant to be open. Each of the artist,
                // album, year, stream status and description sections shows its heading, divider
                // and text only when the text is non-empty, and the title falls back to a no-title
                // string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String titleText = (trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R
                                    .string.track_has_no_title);
                            titleView.setText(titleText);
                        }

                        View heading =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View divider =
                                trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (artistView != null) artistView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (albumView != null) albumView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (yearView != null) yearView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (shoutcastView != null)  shoutcastView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (divider != null) divider.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the scroll view has laid
                                // out the description; before layout the content has no height to
                                // scroll within.
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (divider != null) divider.setVisibility(View.GONE);
                            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results for the three ringtone request codes. An empty result array counts as
     * denied. The pending fields are cleared afterwards for every request code, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        boolean granted = false;

        switch (requestCode) {
            case SET_RINGTONE: {
                granted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                granted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_SOUND: {
                granted = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands from
        // resources, a SAVED status reloads the JSON file if it is under a day old, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate. The scroll offset is stored only while the info
     * dialog is showing with a view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with a START intent creates the audio service if needed; serviceBinding blocks a
        // second bind while the first is pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.fenvanix.texasusa.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Audio broadcasts cover state, now-playing text, position, track changes and errors; the
        // ringtone and playlist-manager receivers follow the same register-once pattern.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);

        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);

        }

        // Redraws the controls at once from whatever service reference exists; the connection
        // callback redraws again on connect.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views. The
     * blinker and the position loop stop with the time view left visible, so nothing runs while
     * the screen is hidden, and the refresh indicator is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                (!Radio110953_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        trackTitleView = null;
        seekBar = null;

        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color always goes through
     * applyToolbarColors, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int primaryTextColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110953_activity_title);
    }

    /**
     * Builds a track's context menu with the action as group ID and the track index as item ID,
     * the pairing onContextItemSelected relies on. Only a valid index gets a menu. Ringtone also
     * needs telephony, and the four download entries appear only for downloadable tracks that are
     * not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony())
                    menu.add(SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                menu.add(SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);

            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                menu.add(MENU_TRACK_CACHE_AUTOPLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_TRACK_CACHE_STORE, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_TRACK_CACHE_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_TRACK_CACHE_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next are sent to it;
                // otherwise only the selection moves within this playlist and the list redraws,
                // without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL, with a toast either way.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Negative indices such as RecyclerView.NO_POSITION are ignored; any other index starts
     * playback through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared NavigationHelper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {		// Do not call through.
    }

    /**
     * Supplies the layout holding the recycler, the music-controls stub and the content ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of cache records with files on disk and with what the audio
     * service is playing. radio must be set before execute. doInBackground returns whether any
     * record changed, onPostExecute redraws the list only then, and the loop stops early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110953 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;

            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // enableCaching holds whether external storage is available; without it every file
                // counts as missing. wifiOnly holds isDownloadAllowed and, when true, lets queued
                // records be queued again.
                boolean enableCaching = NetworkState.isExternalStorageAvailable();
                boolean wifiOnly = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean tracksFromThisListPlaying = radio.playlist.matches(radio.audioService.getPlaylist());

                    // When the service is on another playlist an empty placeholder is compared
                    // instead, and the check further down resets every playing or streaming record
                    // regardless of selection.
                    AudioItem selectedAudioItem = (tracksFromThisListPlaying)
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackIndex = 0;
                    int trackCount = radio.playlist.size();

                    while ((trackIndex < trackCount) && (!isCancelled())) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean selected = (audioItem.isSameAs(selectedAudioItem));
                            CacheItem cacheItem = null;
                            CacheItem.CacheState trackState = null;

                            if (radio.cacheService.hasItem(uri)) {
                                cacheItem = radio.cacheService.getCacheItem(uri);

                                // A record marked downloaded keeps that mark only when caching is
                                // allowed and its file still exists at getItemPath(fileName). If
                                // caching is turned off, a missing file and an existing file are
                                // both treated the same way, and the mark is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileMissing = true;

                                    if (enableCaching) {
                                        String storeFileName = cacheItem.fileName;
                                        if ((storeFileName != null) && (storeFileName.length() > 0)) {
                                            if ((radio.cacheService != null) &&
                                                    (new File(
                                                            radio.cacheService.getItemPath(
                                                                    storeFileName))
                                                            .exists())) {
                                                fileMissing = false;
                                            }
                                        }
                                    }

                                    if (fileMissing) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (enableCaching) {
                                        String storeFileName = cacheItem.fileName;
                                        if ((storeFileName != null) && (storeFileName.length() > 0)) {
                                            if ((radio.cacheService != null) &&
                                                    (new File(
                                                            radio.cacheService.getItemPath(
                                                                    storeFileName))
                                                            .exists())) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists)
                                        radio.cacheService.setItemDownloaded(uri, true);
                                    else
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    playlistUpdated = true;
                                }

                                trackState = cacheItem.state;

                                // Queued records are enqueued again only when downloads are
                                // allowed and the track is a downloadable, non-live item.
                                if ((wifiOnly) && (trackState == CacheItem.CacheState
                                        .QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        radio.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING) || (trackState == CacheItem.CacheState.STREAMING)) {
                                    if ((!tracksFromThisListPlaying) || (!selected)) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The row being played mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the mark as
                            // corrected above.
                            if ((tracksFromThisListPlaying) && (selected)) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistUpdated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }

                        trackIndex += 1;
                    }
                } else {
                    int trackIndex = 0;
                    int trackCount = radio.playlist.size();

                    while ((trackIndex < trackCount) && (!isCancelled())) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            CacheItem cacheItem = null;

                            if (radio.cacheService.hasItem(uri)) {
                                cacheItem = radio.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileMissing = true;

                                    if (enableCaching) {
                                        String storeFileName = cacheItem.fileName;
                                        if ((storeFileName != null) && (storeFileName.length() > 0)) {
                                            if ((radio.cacheService != null) &&
                                                    (new File(
                                                            radio.cacheService.getItemPath(
                                                                    storeFileName))
                                                            .exists())) {
                                                fileMissing = false;
                                            }
                                        }
                                    }

                                    if (fileMissing) {
                                        radio.cacheService.setItemDownloaded(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (enableCaching) {
                                        String storeFileName = cacheItem.fileName;
                                        if ((storeFileName != null) && (storeFileName.length() > 0)) {
                                            if ((radio.cacheService != null) &&
                                                    (new File(
                                                            radio.cacheService.getItemPath(
                                                                    storeFileName))
                                                            .exists())) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (fileExists)
                                        radio.cacheService.setItemDownloaded(uri, true);
                                    else
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    playlistUpdated = true;
                                }
                            }
                        }

                        trackIndex += 1;
                    }
                }
            }

            // Boxed so the untyped AsyncTask can return it as Object.
            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean)result;

            // A cancelled task or an unchanged set of records leaves the list as it is.
            if ((!isCancelled()) && (playlistUpdated) && (radio.playlistView != null)) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
     * one, a failed load triggers expansion, and an expansion error collapses the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old list, so the service switches to the new object
                // only when it was following this screen.
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode
                        .OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist =
                        Radio110953_PlaylistManager
                                .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat is reset to OFF on every load while shuffle keeps the stored choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistState carries the current track and playback state over before
                    // the list is redrawn, and the loaded playlist is then saved back to the file.
                    setPlaylistState(playlist);

                    updatePlaylistView();
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlaylistPlaying())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist within the age limit, so it is built from resources instead.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as a load but without saving here, since the expand request
                // already asked the manager to save; the refresh indicator is collapsed whether or
                // not a playlist came back.
                boolean isCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode
                        .OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist =
                        Radio110953_PlaylistManager
                                .getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistState(playlist);
                    updatePlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110953.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorText =
                        intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * playlist; broadcasts arriving while it holds any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // State names map to PlaybackState through valueOf; Preparing and Playing stop the
                // blinking, Paused starts it, and Stopped resets seek bar, time and title.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets seek bar and
                    // time before position updates start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets seek bar and time, shows play, stops blinking, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // Playing calls updatePlaybackUi, which restarts the one-second position loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Every state change redraws the list so the row indicators match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no-track: with
                // statusText holding an old song name, a new text received while stopped yields an
                // empty title.
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService
                                    .PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String errorText =
                        intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
