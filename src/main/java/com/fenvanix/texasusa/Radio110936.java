/*
 * Runs a playlist screen for audio tracks: it lists them, plays them through a bound AudioService
 * and downloads them through a bound AudioCacheService. The track list comes from the
 * Radio110936_PlaylistManager service, which is driven by start intents with LOAD, EXPAND or SAVE
 * actions and answers with local broadcasts; the Playlist object itself passes both ways through
 * that manager's static getPlaylist and setPlaylist. Player state arrives as local broadcasts and
 * through a one-second position poll, and isPlaybackActive limits UI updates to the case where the
 * service is playing this activity's playlist. onStart creates the service bindings and receivers
 * and onStop releases them. List position and player modes are kept in SharedPreferences, and the
 * dialog and status text are kept in the instance state.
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
 * The same instance acts as the click listener for its own control buttons and as the row click
 * and row context-menu listener that the PlaylistAdapter receives in setupAdapter.
 */
public class Radio110936 extends AndromoActivity
        implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means unset. onCreate replaces it with the app accent color, and both share paths pass it
     * to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0
     * for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2). setTrackInfo fills them, and they are written
     * to and read back from the instance state so that a recreated activity shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved under
     * "GettingTrackInfo" so that a recreated activity fetches it again, and it is cleared when the
     * info is shown, when the lookup is cancelled or when an asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml compares against; a live-stream item with this uri skips the stream
     * lookup and shows empty stream info. Because the field is volatile, a write from any thread
     * is visible to reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * One of the flags that gate both a row-menu entry and its handler in onContextItemSelected:
     * alarm here, ringtone and notification further down, share for group 4.
     */
    private boolean alarmAllowed = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed (reset to -1) by setupAdapter or by onServiceConnected, whichever first sees
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once the playlist and the service both exist, under the same rule as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Tint for the control icons and texts, overwritten by applyToolbarColors from the theme or
     * the toolbar swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheServiceHolder pendingTask;
    private boolean cacheBound;
    /**
     * Ringtone and notification entries start hidden and share starts shown; the gates are checked
     * again when an item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean notificationAllowed = false;
    /**
     * Whether the track list goes through the playlist manager (load, expand, save) rather than
     * being built directly from resource arrays in onCreate. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the animation when it finds the flag set.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog
     * or the system settings screen is open; -1 means nothing is pending. Every callback path
     * reads it back and resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index belonging to pendingRequestCode. onRequestPermissionsResult uses it because the
     * permission callback carries no track.
     */
    private int pendingRequestArg = -1;
    private boolean retainingInstance;
    private boolean timeBlinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is set on connection. serviceBinding is set as soon as bindService is called,
     * so onStart and playTrack do not bind again while a connection is still pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created with the looper of the thread that builds the activity, so posted runnables run
     * there. It moves dialog changes out of onPrepareDialog and out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while playback is paused. stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private String statusText;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean shareVisible = true;
    private MenuItem refreshItem;
    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so it stops on its own when playback stops. A position of -1 shows "0:00". It posts
     * on the seek bar when that view has been found and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean initialized = true;
    private Toast toast = null;
    /**
     * Shared by all instances of the activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Connection to the player service. On connect it adopts the service's playlist when that
     * playlist matches this one, or hands this playlist to the service when the service has none,
     * and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() can yield null, and
            // the null checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // On reconnecting to a service that is paused on this playlist, the time starts
                // blinking again.
                if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Taking the service's own Playlist object makes the list view and the player
                    // share one instance, including its current index and state.
                    if (Radio110936.this.playlist.matches(playlist)) {
                        Radio110936.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service holds no tracks, so it receives this activity's playlist with
                    // auto-play off.
                    audioService.setPlaylist(Radio110936.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts only when it interrupts nothing: the service is stopped, or it
                // is paused on a different playlist. Example: a service paused on another screen's
                // list gives true; a playing service gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track from the launch intent takes priority over the default start at track 0.
                // Both flags are cleared, so the request is honoured at most once even when
                // canAutoPlay is false.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Once connected it opens the two cache files and starts a
     * CacheSyncTask that reconciles item states with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110936_cache.dat");
            // The task gets the activity through a field rather than a constructor argument, which
            // must be set before execute(). onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110936.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Builds share text for one item: the title followed by whichever of artist, album and year
     * exist in parentheses, then the item uri when hasLink() is true. An item without a title
     * gives its uri alone. Example: title "Song", artist "Band", no album, year "1999" gives "Song
     * (Band, 1999)". The result is formatted into the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithInfo = title + " (";
                    // With an artist, album and year follow it, each after ", ".
                    if (hasArtist) {
                        titleWithInfo = titleWithInfo + artist;
                        if (hasAlbum) {
                            titleWithInfo = titleWithInfo + ", " + album;
                        }
                        if (hasYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With neither artist nor album, year is the one field present, so this
                        // check holds whenever it is reached.
                        if (hasYear) {
                            titleWithInfo = titleWithInfo + year;
                        }
                    } else {
                        titleWithInfo = titleWithInfo + album;
                        if (hasYear) {
                            titleWithInfo = titleWithInfo + ", " + year;
                        }
                    }
                    title = titleWithInfo + ")";
                }
                if (item.hasLink()) {
                    // The title is non-empty here, so the uri is joined to it with a single space.
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(com.fenvanix.texasusa.R.string.listening_to, result);
    }

    /**
     * The request code and track are stored first, because the permission callbacks and the dialog
     * listeners read them back from the fields. The request code passed to requestPermissions is
     * requestCode, so onRequestPermissionsResult receives 1, 2 or 3.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        // When storage permission is missing the method returns early, and the sound is set later
        // from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system advises explaining first. OK (BUTTON_POSITIVE, -1) asks for the
            // permission with the stored code; the negative button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.fenvanix.texasusa.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        switch (paramAnonymousInt) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio110936.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held, so the sound is set at once. Codes 1, 2 and 3 map to
        // RingtoneManager types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so the pending fields return to -1.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is the maximum
     * age in milliseconds that the caller allows for that file.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110936.PlaylistManager.action.LOAD", null, this,
                Radio110936_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110936_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog (3)
     * for the info dialog (2). Its texts come from setTrackInfo and the scroll offset is reset to
     * 0. Because dialog 2 is a managed dialog, onPrepareDialog copies the fields into its view
     * each time it is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields from the item and the optional stream metadata.
    void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // The info is compared with StreamInfo.empty() by identity. When stream metadata is
        // present, the current song follows the item title after a blank line ("Station",
        // separator, separator, "Song"), and the status block lists online or offline state,
        // current and unique listeners, peak and maximum listeners and bitrate, one per line.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? com.fenvanix.texasusa.R.string.metadata_status_online
                    : com.fenvanix.texasusa.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.fenvanix.texasusa.R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(com.fenvanix.texasusa.R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(com.fenvanix.texasusa.R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(com.fenvanix.texasusa.R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for every
        // item shown through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by the which
     * argument (-1 positive, -2 negative). Back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when fromService is true and the
     * service is playing this playlist. The buttons are looked up lazily because the controls are
     * inflated from a ViewStub in onCreate.
     */
    private void updatePlayPauseButtons(boolean fromService) {
        final boolean showPause = fromService && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenvanix.texasusa.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenvanix.texasusa.R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache's path for it
     * names an existing file. Any null or empty name gives false.
     */
    private boolean isLocalFileAvailable(String localUri) {
        return audioCacheService != null && localUri != null && localUri.length() > 0
                && new File(audioCacheService.getItemPath(localUri)).exists();
    }

    /**
     * True for any non-null uri except the one held in lastBadHtml. onPrepareDialog uses it to
     * choose between a stream lookup and empty stream info.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then explains why the system write-settings screen is needed. OK
     * opens that screen for this package with request code 50, and onActivityResult resumes the
     * request if writing is then allowed. The negative button or a cancel clears the pending
     * fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        showConfirmDialog(getString(com.fenvanix.texasusa.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                switch (paramAnonymousInt) {
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(localIntent, 50);
                        return;
                    case -2:
                }
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. If the service holds a
        // different list, the new one replaces it only when it matches. The service's current
        // track is then located in the new list, and its playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A playlist that does not match belongs to another screen, so the service is
                    // left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an object and then by its uri.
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
                    // An index of -1 (not found) fails this check, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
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
     * A single Toast is reused, so a new message replaces the visible one instead of queuing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means there is no swatch color. The foreground is then derived from the
     * toolbar theme attribute if it resolves; otherwise textColor keeps its previous value.
     * accentColor starts equal to textColor and becomes the theme's secondary color when the theme
     * resolves. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, com.fenvanix.texasusa.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, com.fenvanix.texasusa.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), textColor);
        }
        ImageView iconView = (ImageView) findViewById(com.fenvanix.texasusa.R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(com.fenvanix.texasusa.R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.fenvanix.texasusa.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(com.fenvanix.texasusa.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        iconView = (ImageView) findViewById(com.fenvanix.texasusa.R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and ringtones (type 1) need phone hardware. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and its outcome comes back as a RINGTONE_SET or ERROR
     * broadcast to the receiver registered in onStart.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.fenvanix.texasusa.R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, com.fenvanix.texasusa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, com.fenvanix.texasusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.fenvanix.texasusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.fenvanix.texasusa.R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached. Unlike the title view and the seek bar, onStop
     * does not drop it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.fenvanix.texasusa.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking can stop while the view is hidden, so the view is made visible again. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar to 0 and the time text to "0:00". The seek bar is looked up lazily,
     * like the other controls.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.fenvanix.texasusa.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playlist cursor to trackIndex first. Then, if the adapter has an item at that
     * index and the service is connected, it hands the playlist to the service and sends the play
     * action with the index. Dropping trackTitleView makes the next refreshPlaybackUi reload the
     * title from the service's now-playing text. When the service is not bound, the same intent is
     * used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and reapplied in
     * onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.fenvanix.texasusa.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
     * Any other value throws IllegalArgumentException, so callers must pass one of these
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = com.fenvanix.texasusa.R.string.ringtone;
                break;
            case 2:
                resId = com.fenvanix.texasusa.R.string.notification_sound;
                break;
            case 4:
                resId = com.fenvanix.texasusa.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist description (asset path, automatic load, current shuffle mode,
     * repeat off, owner class) and hands it to the manager through its static slot. The manager
     * service is then asked to fill it from the four resource arrays and save the result. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110936.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio110936_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110936/radio_playlist_481928_504518_110936";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110936_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", com.fenvanix.texasusa.R.array.Radio110936_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", com.fenvanix.texasusa.R.array.Radio110936_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvanix.texasusa.R.array.Radio110936_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvanix.texasusa.R.array.Radio110936_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110936_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so reloads
     * keep the same adapter. It then scrolls to the "listIndex" saved by savePlaybackState and,
     * once both the playlist and the service exist, carries out a pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.fenvanix.texasusa.R.layout.audio_list_row_radio110936));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Same rule as onServiceConnected: play when the service is stopped, or when it is
            // paused on a different list. Whichever of the two paths first sees both the playlist
            // and the service consumes the request.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared by every activity that opens this name. getPreferences, used for
     * the scroll and track state, is private to this activity class; the player modes are stored
     * here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode of this activity's playlist, else the service's mode, else SEQUENTIAL. The
     * null check on the fresh local variable passes on every call.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Applies the mode to both the activity's and the service's playlists and stores its name
     * under PLAYLIST_MODE with commit(), which writes synchronously. A non-empty message is shown
     * as a toast; the menu paths pass null and stay silent.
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

    /**
     * Same pattern as setShuffleMode: the service is told through setRepeatMode, the local
     * playlist field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0. When a playlist
     * exists it also stores the playback state name and the current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gate for all playback UI: true only when the service is connected and its playlist matches
     * this activity's. Broadcasts about other playlists are dropped through it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there was no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a telephony manager that reports PHONE_TYPE_NONE gives false; a missing manager counts
     * as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu item does not exist
     * yet, the request is kept in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is set only when
     * trackTitleView is null, which is the case after playTrack or onStop. Removing the updater
     * before posting it keeps at most one poll pending. The buttons follow isPlaying().
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlaybackActive())) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTime("0:00");
                }
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the filename, so the playlist must be placed in the manager's
     * static slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110936.PlaylistManager.action.SAVE",
                null,
                this,
                Radio110936_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110936_playlist.json");
        Radio110936_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.fenvanix.texasusa.R.string.audio_context_menu_title);
        }
        if ((ringtoneAllowed) && (isPhoneAvailable())) {
            menu.add(1, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_download);
            menu.add(13, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, com.fenvanix.texasusa.R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fenvanix.texasusa.R.string.Radio110936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.fenvanix.texasusa.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen. If writing is now allowed and a request
     * with a track is pending, the request resumes through saveAudioWithPermission, which may
     * still ask for storage permission. Otherwise the pending fields are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    saveAudioWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this playlist to the service with its current index, or 0 without a playlist.
     * Pause and stop reach the service only while it is connected. Previous and next go to the
     * service when it is playing this list; otherwise they only move the local cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if ((id == com.fenvanix.texasusa.R.id.play) &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if ((id == com.fenvanix.texasusa.R.id.pause) &&
                    (audioService != null)) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if ((id == com.fenvanix.texasusa.R.id.stop) &&
                       (audioService != null)) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == com.fenvanix.texasusa.R.id.prev) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.fenvanix.texasusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == com.fenvanix.texasusa.R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.fenvanix.texasusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == com.fenvanix.texasusa.R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE according to the mode getPlaylistMode
            // reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvanix.texasusa.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvanix.texasusa.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.fenvanix.texasusa.R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.fenvanix.texasusa.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.fenvanix.texasusa.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvanix.texasusa.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 means the item did not come from a row menu
        // built by this activity.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuId = item.getGroupId();
        // Track info keeps the item and shows the progress dialog, and onPrepareDialog(3) then
        // starts the lookup.
        if (menuId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (menuId) {
            // Groups 1 to 3 double as the request code. Without write-settings access, the
            // settings screen comes first; otherwise the flow goes straight to the storage
            // permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // The share text comes from getListeningText and falls back to listening_to with the
            // app name.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                String appName = AppUtils.getAppName(this, defaultColor);
                                listeningText = getString(com.fenvanix.texasusa.R.string.listening_to, appName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            Toast.makeText(this, com.fenvanix.texasusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.fenvanix.texasusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download and play builds a play PendingIntent for this track and playlist, carrying
            // the title and a nested PendingIntent that reloads the playlist file, and gives it to
            // the cache service to fire after the download. PendingIntent matching ignores extras,
            // so fresh request codes from RequestCodes.next() keep different tracks' play intents
            // apart.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110936_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110936_PlaylistManager.createLoadIntent(this,
                                "Radio110936_playlist.json");
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a bound cache service, the same download request goes through a
                        // DOWNLOAD start intent that carries the PendingIntent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                com.fenvanix.texasusa.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only: enqueue through the bound service, or send a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 play the chosen track. Groups 16 and 17 pause or stop only when the
            // track is the current one of this playlist in the service.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Restart: for the current track the player position is reset and the cached progress
            // is set to 0; for any other track only the cached progress is reset, which needs the
            // cache service. The rows are redrawn when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean wasHandled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        wasHandled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        wasHandled = true;
                    }
                    if (wasHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // The cached file is deleted through the bound service, or through a DELETE start
            // intent when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the dialog and status state,
     * and reads the auto-play requests. It then obtains the playlist: an expandable one is loaded
     * by the manager from the saved file unless the manager is already busy, and any other is
     * built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.fenvanix.texasusa.R.string.Radio110936_activity_title);
        final ViewStub placeHolder = (ViewStub) findViewById(com.fenvanix.texasusa.R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(com.fenvanix.texasusa.R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root view.
            placeHolder.setInflatedId(View.NO_ID);
            View controls = placeHolder.inflate();
            if (controls == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenvanix.texasusa.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenvanix.texasusa.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.fenvanix.texasusa.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because it is used here and in many handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(com.fenvanix.texasusa.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            // A saved pending item or an open info dialog means the info has to be shown again,
            // and the max age below then becomes 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play is honoured only on a fresh start and not after recreation, so a rotation
            // does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        // While the manager is already loading, no second load starts and the PLAYLIST_LOADED
        // broadcast delivers the result. After recreation the saved expandable flag is kept.
        if (!Radio110936_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.fenvanix.texasusa.R.array.Radio110936_track_types, com.fenvanix.texasusa.R.array.Radio110936_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when track info has to be
                // restored.
                long expiryMillis = ((!showingTrackInfo) && (!needTrackInfo)) ? 24 * 60 * 60 * 1000 : 0L;
                loadPlaylist(expiryMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110936/radio_playlist_481928_504518_110936";
                expander = expander.withResources(this, com.fenvanix.texasusa.R.array.Radio110936_track_files, com.fenvanix.texasusa.R.array.Radio110936_track_titles, com.fenvanix.texasusa.R.array.Radio110936_track_descriptions, com.fenvanix.texasusa.R.array.Radio110936_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.fenvanix.texasusa.R.array.Radio110936_track_types, com.fenvanix.texasusa.R.array.Radio110936_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio110936_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.texasusa.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog to fill. Id 3 is the indeterminate progress dialog shown while info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.fenvanix.texasusa.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.fenvanix.texasusa.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog instance, so the next
                            // showDialog(3) builds a new one.
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned as an action when it is enabled. The refresh item is kept only when
     * needRefresh is set, and any spinner request recorded earlier is replayed. Otherwise
     * refreshItem is null and startRefreshAnimation only records its flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.fenvanix.texasusa.R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(com.fenvanix.texasusa.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.fenvanix.texasusa.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fenvanix.texasusa.R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(com.fenvanix.texasusa.R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.fenvanix.texasusa.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.texasusa.R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle entries change the mode and then fall through to the
     * superclass, as do the repeat entries when there is no playlist; the superclass result then
     * decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.fenvanix.texasusa.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String listeningString = "";
                // The service's now-playing text is used while it is active, except for the
                // no_track placeholder, followed by the current item's uri when it has a link.
                // Otherwise the text comes from this playlist's current item, and failing that
                // from the app name.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        listeningString = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasLink())) {
                        if (listeningString.length() > 0) {
                            listeningString = listeningString + " ";
                        }
                        listeningString = listeningString + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningString = getListeningText(audioItem);
                }
                if (listeningString.length() == 0) {
                    String appName = AppUtils.getAppName(this, defaultColor);
                    listeningString = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningString);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. Case 2 copies the stored texts into the info view and hides each
     * section (heading, divider, text) that is empty. Case 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only while the dialog is meant to be showing.
                if (!showingTrackInfo) return;
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out and the scroll range is known.
                            final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            case 3:
                final AudioItem aItem = pendingItem;
                // With nothing to fetch, the progress dialog is removed. The removal is posted
                // instead of being done during preparation.
                if (aItem == null) {
                    if (handler == null) return;
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }
                // A live stream whose uri equals lastBadHtml shows empty stream info at once; any
                // other live stream starts a StreamInfoTask on its uri. Asset items are read
                // through a file descriptor, and all other items by a RemoteInfoTask on the uri.
                if (aItem.type.isLiveStream()) {
                    if (isNewHtml(aItem.uri) == false) {
                        StreamInfo streamInfo = StreamInfo.empty();
                        showTrackInfo(aItem, streamInfo);
                        return;
                    }
                    pendingItem = aItem;
                    StreamInfoTask.ResultListener listener = new TrackDownloadListener(this, aItem);
                    infoTask = new StreamInfoTask(listener);
                    infoTask.execute(new String[]{aItem.uri});
                    return;
                }
                pendingItem = aItem;
                TrackInfoCallback callback = new TrackInfoLoadListener(this, aItem);
                if (aItem.isAsset()) {
                    infoTask = new AssetInfoTask(callback);
                    try {
                        String fullPath;
                        AssetFileDescriptor assetFd;
                        String fromUrl = aItem.uri;
                        // The asset path is the playlist folder plus "/" plus the uri, or the bare
                        // uri when there is no folder. An open failure clears the lookup and
                        // removes the progress dialog with a toast.
                        String path = playlist != null ? playlist.folder : null;
                        if ((path == null) || ("".equals(path))) {
                            fullPath = fromUrl;
                        } else {
                            fullPath = path + "/" + fromUrl;
                        }
                        assetFd = getAssets().openFd(fullPath);
                        infoTask.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this));
                        }
                    }
                } else {
                    infoTask = new RemoteInfoTask(callback);
                    infoTask.execute(new String[]{aItem.uri});
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveAudioWithPermission, and the track comes from pendingRequestArg.
     * A denied or empty result, as with an interrupted request, sets nothing. The pending fields
     * are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Runs only for expandable playlists on a return to this screen. If the manager reports
     * EXPANDED the list is expanded again; if SAVED it is reloaded with a one-day max age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110936_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiryMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(expiryMillis);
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

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service (START action, player type 3) and the cache service, and registers
     * three local receivers. Each step is guarded so that repeated starts do not double up, and
     * onStop undoes every one. The final refreshPlaybackUi covers a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is still pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if ((playlistExpandable) && (!Radio110936_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        // The cached title view and seek bar are dropped. The poll, blinking and spinner are
        // stopped so that no callbacks run while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A background of -1 carries no color and is ignored. The foreground goes to
     * applyToolbarColors, where -1 means the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.fenvanix.texasusa.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.fenvanix.texasusa.R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(). doInBackground reads the activity's playlist and services
         * from its worker thread.
         */
        Radio110936 activity;

        /**
         * For each playlist item the cache knows, it reconciles the downloaded flag with the file
         * on disk, re-enqueues queued downloads when downloads are allowed and resets stale
         * playing marks. It then sets the player's current item state and returns whether anything
         * changed. The loop checks isCancelled() on each pass.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean isOnline = NetworkState.isConnected();
                boolean storeEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playerIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is on another list, comparing against the empty item means
                    // no item counts as current.
                    AudioItem currentItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag survives only when the device is online
                                    // and the file exists. Example: offline with the file present,
                                    // the flag is cleared.
                                    if (!(isOnline && activity.isLocalFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are enqueued again when downloads are allowed,
                                // provided they are downloadable and not live streams.
                                if ((storeEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playerIsCurrent) || (!isCurrent))) {
                                    // Items still marked playing or streaming that are not the
                                    // player's current item are reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The player's current item becomes STREAMING, PLAYING or PAUSED. Any
                            // other player state leaves it untouched through continue.
                            if (playerIsCurrent && isCurrent) {
                                CacheItem.CacheState useState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        useState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        useState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    useState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, useState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player, only the download flags are reconciled.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (isOnline && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.isLocalFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only if something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed && activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the player's local broadcasts. Every broadcast is ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant exactly, since Enum.valueOf
                // throws IllegalArgumentException otherwise.
                String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Stopped resets progress, shows play and clears the title unless it already
                    // shows no_track. Playing refreshes fully, which restarts the poll. Paused
                    // shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(com.fenvanix.texasusa.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so that they reflect the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int currentTime = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the player is stopped, real
                // text is blanked unless the title already shows the placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(com.fenvanix.texasusa.R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(com.fenvanix.texasusa.R.string.no_track))))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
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
     * LOADED and EXPANDED both install the manager's playlist with repeat OFF and the current
     * shuffle mode, sync it to the service and rebuild the list; LOADED also saves the list and
     * refreshes the playback UI. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so the service is compared with
                // the old list: sync when it has no list or is on the old one.
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old list's shuffle mode carries over to the
                // new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio110936_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlaybackActive()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else
            if ("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if ("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike LOADED, no save happens here, because expandPlaylist already asked the
                // manager to save after expanding.
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio110936_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else
            if ("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else
            if ("com.fenvanix.texasusa.Radio110936.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant exactly.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(actionName);
            }
        }

    }

}
