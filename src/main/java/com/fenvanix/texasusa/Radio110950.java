/*
 * Drives one radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, while an AudioCacheService tracks which tracks have
 * downloaded files. onStart binds both services and registers local broadcast receivers. The
 * connection callbacks then sync this activity's playlist with the service's and may start
 * auto-play, and onStop unbinds and unregisters again. Loading, expanding and saving the playlist
 * go through Radio110950_PlaylistManager, whose broadcasts replace the playlist field and refresh
 * the list. Playback broadcasts update the play/pause buttons, the title, the seek bar and a
 * blinking time label, and a background task matches cache states against files on disk.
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

public class Radio110950 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    // Keys and file names
    private static final String TRACKS_FILENAME = "Radio110950_playlist.json";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key must be spelled
     * the same on both sides, or the value quietly falls back to the bundle default (false, 0 or
     * null) after re-creation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track info fields below are filled by applyTrackInfo and drawn into dialog 2 by
     * onPrepareDialog. They are saved in the instance bundle, so an open info dialog keeps its
     * content across rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackDescription;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3) and cleared by showTrackInfo, by cancelling dialog 3, by a failed asset open,
     * and in onDestroy. onCreate also reads it to choose a zero max age for the playlist load.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch task. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy, so its listener no longer fires after the dialog or activity is gone.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in differsFromLastHtml. When they are equal, dialog 3
     * skips the network fetch and shows empty stream info straight away. It is volatile because
     * fetch results may be handled off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app accent colour, which the share
     * fallback passes to AppUtils.getAppName.
     */
    int themeColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu checks it and starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that must be expanded by the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    // Used when managing a permission request.
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, this carries the ringtone type (1 ringtone, 2
     * notification, 3 alarm) and the list position across the permission dialogs and the system
     * settings screen. A value of -1 in either field means nothing is pending, and the two fields
     * are always reset together.
     */
    private int pendingRequestItem = -1;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart or
     * playTrack from calling bindService a second time while a bind is still in flight. onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * A pending auto-play request made in onCreate. It is consumed in onServiceConnected or
     * setupRecyclerAdapter, whichever first runs with both a playlist and a service.
     * autoPlayTrackIndex, when 0 or more, wins over shouldAutoPlay, which starts track 0.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheServiceHolder playlistObserver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Default control tint until applyToolbarColor works out colours from the toolbar theme or
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    private String statusText;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private PlayerType preferredStreamType = PlayerType.STREAM;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainedForConfigChange;
    private Toast toast = null;
    /**
     * Flipped on each blink tick, so the time label shows and hides on alternate ticks.
     */
    private boolean timeBlinkState = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. Fetch results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    // Listeners
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds the service in a reference that can come back null. Later steps
            // check audioService before using it, and refreshPlaybackUi does nothing without a
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI.
            refreshPlaybackUi();

            // If the service is paused on this same playlist when the activity reconnects, the
            // time label blinks right away, so the paused state shows without waiting for a state
            // broadcast.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Sync the playlist with the service once it is bound.
            if ((playlist != null) && (audioService != null)) {
                // Three outcomes. If the service has no playlist, it is given ours. If its
                // playlist matches ours, we adopt the service's object so that track progress is
                // shared. Otherwise nothing changes, and the service keeps playing its own
                // playlist.
                final Playlist radioActivityPlaylist = playlist;
                final Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Pass the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (radioActivityPlaylist.matches(servicePlaylist)) {
                    // Retrieve the playlist from the service so that progress information is synced.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter must show the same object the service now plays, or row states
                    // would go stale.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this same playlist gives false, so a
                // pending request is dropped rather than replacing the user's paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both flags are cleared here whether or not playback starts, so a later
                // setupRecyclerAdapter call cannot start the same request a second time.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its old reference, so code that checks
            // audioService for null can still call it after a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache is selected before the per-activity cache file is loaded. Then a
            // CacheSyncTask is started to match cache entries against files on disk; onStop
            // cancels it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110950_cache.dat");
            cacheSyncTask = new CacheSyncTask(Radio110950.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Losing the cache service drops the flag so that onStart binds again.
            playlistObserver = null;
        }
    };

    /**
     * Each tick shows the label when timeBlinkState is true and hides it otherwise, then flips the
     * state. stopBlinking forces the label back to VISIBLE, so it never stays hidden after a pause
     * ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Reads the position from the service once per second and reposts itself only while the
     * service reports playing, so the chain ends by itself on pause or stop. A position of -1
     * shows "0:00". refreshPlaybackUi starts the chain, and onStop removes it from
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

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
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Attaches the playlist to the list: it creates the adapter the first time, and later only
     * swaps the playlist into the existing adapter. It then restores the scroll position saved by
     * savePlaybackState, and runs any pending auto-play if the service is already bound.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110950);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Read the index of the first "fully visible" item from preferences.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The key "listIndex" is shared with savePlaybackState. A fresh install has no entry
            // and scrolls to 0.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the service is not bound yet, nothing here runs and both auto-play flags stay set, so
        // onServiceConnected can act on them later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean equivalentPlaylists = playlist.matches(audioService.getPlaylist());

                // Start only if the service is stopped, or is paused on a different playlist. A
                // pause on this same playlist is left alone, so the user's paused track is not
                // replaced. The pending request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && (!equivalentPlaylists))) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                // A plain auto-play without an index starts the first track, under the same
                // stopped-or-other-playlist rule.
                boolean equivalentPlaylists = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!equivalentPlaylists))) {
                    playTrack(0);
                }
            }

            // Cleared only inside the block, so a request survives until a service is actually
            // present.
            shouldAutoPlay = false;
        }
    }

    /**
     * True only when the service's playlist matches ours, as judged by Playlist.matches. Broadcast
     * handling and button states are ignored or hidden for other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Moves the playlist index first, then gets the item through the adapter. It hands the whole
     * playlist to the service and starts the play action with the track index. Without an adapter
     * or item, nothing starts, but the playlist index has already moved. recyclerView must be set,
     * or getAdapter fails.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi load the now-playing
            // text from the service again, because that method sets the title only while
            // trackTitleView is null.
            trackTitleView = null;

            // On a first play before binding, the bind's onServiceConnected refreshes the UI. When
            // already bound, it is refreshed straight away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMilliseconds is
     * passed on to it; callers use 86400000 (24 hours), or 0 when track info is being shown or
     * fetched. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one leads to expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110950.PlaylistManager.action.LOAD", null, this,
                Radio110950_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores the request first, because the permission result and the settings round-trip read it
     * back later. The ringtone type is also used as the permission request code, so
     * onRequestPermissionsResult can switch on it. When storage permission is already granted, the
     * type maps 1 to ringtone, 2 to notification and 3 to alarm; any other type does nothing, and
     * the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestItem = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request a permission.
                                        ActivityCompat.requestPermissions(Radio110950.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        return;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
                // Returning here leaves the pending fields set until the user answers the
                // rationale dialog; the negative, default and cancel paths all reset them.
                return;
            }

            // Request a permission.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            switch (type) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Used when the app may not change system settings. After OK, the system write-settings screen
     * opens for this package under request code 50. onActivityResult then calls
     * setRingtoneWithPermission again, but only if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask the user to allow changing system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * The same click listener serves both the OK and Cancel buttons, so it must tell them apart by
     * the which argument. The cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A named preference file, unlike the per-activity getPreferences used for the scroll
     * position. It holds the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on both our playlist and the service's playlist, because they may be different
     * objects. It then saves the mode by enum name with a synchronous commit. A toast appears only
     * for a non-empty message, and menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPlaylistPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to our playlist directly, then is
     * saved. Playlist load and expand broadcasts reset our playlist's mode to enforcedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPlaylistPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Writes the scroll index and, when a playlist exists, its playback state name and current
     * index to this activity's own preferences. Nothing is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the index of the first "fully visible" item in the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no item is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise it
     * checks whether the service's path for the file exists. CacheSyncTask calls it on a
     * background thread.
     */
    private boolean isCachedFileAvailable(String filePath) {
        boolean available = false;

        if (audioCacheService != null) {
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(audioCacheService.getItemPath(filePath));
                available = file.exists();
            }
        }

        return available;
    }

    /**
     * Play and pause are never visible together. A playing service counts only when it is on this
     * playlist; for example, playing another playlist still shows the play button here. The
     * buttons are looked up again if onStop or creation left them null.
     */
    private void updateControlVisibility(boolean playing) {
        final boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1, the text colour comes from the toolbar theme's foreground; if no theme is found,
     * textColor keeps its previous value. Otherwise the swatch colour is used. The accent colour
     * is worked out from the theme and textColor, and the play, pause and stop icons plus the
     * title and time are tinted.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, theme));
            }
        } else {
            textColor = swatchTextColor;
        }

        accentTextColor = textColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, theme), textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText keeps the last shown text. It is saved across rotation, and the receivers compare
     * it with the no_track string to decide whether to blank the title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queuing several toasts.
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
     * Before API 23 (M) no write-settings grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is taken to mean the device has telephony, so the ringtone option
     * is not hidden on that ground alone.
     */
    private boolean hasTelephony() {
        // Use TelephonyManager to determine whether phone functionality is present.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * sets the flag that onCreateOptionsMenu picks up.
     */
    private void updateRefreshMenuItem() {
        // Start the refresh animation now, or once the menu item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and clears the flag, so a menu built later does not restart the
     * animation.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is on this playlist. An active service updates the title (only if
     * the title view was cleared), shows the time and, while playing, restarts the once-a-second
     * updater. Removing callbacks before posting keeps two update chains from running together.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only while the time view is known; the label is forced visible so a
     * blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the label to "0:00", looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service holds another playlist object than newPlaylist, the
                // new playlist is handed over only if its content matches. Otherwise the method
                // returns here, and the service keeps playing what it has.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. For example, if the current track now sits at
                    // position 4, the index becomes 4; if it is absent, the index is -1 and is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's playback state, so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, held this same object, or held a matching
            // one. A non-matching service playlist returned earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the list position;
     * onContextItemSelected decodes both. Track info appears only for a real item. The ringtone
     * entry also needs telephony. The download entries appear only for downloadable items that are
     * not live streams.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Retrieve the item.
        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }

        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
            menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared NavigationHelper for the
        // "material" case.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

        // A swatchColor of -1 leaves the controls background unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout coordinatorLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (coordinatorLayout != null) {
                coordinatorLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour is applied even when the background swatch is -1; applyToolbarColor
        // handles -1 itself.
        applyToolbarColor(swatchTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs after the superclass's own delayed ad work, filling the content ad container in
        // this layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110950_activity_title);

        // The controls are inflated into the stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own ids, so findViewById for play, pause and stop works. A stub
        // that inflates nothing is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; later methods such as playTrack use it without a
        // null check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // Check whether a saved instance exists.
        if (savedInstanceState != null) {
            // Restores dialog and track info state. gettingTrackItem lets onPrepareDialog restart
            // a fetch that was cut off by re-creation.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            showingTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Auto-play requests from the intent count only on a fresh start, not on re-creation,
            // so rotating does not restart a track.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a playback notification does not auto-play, so it does not interrupt
        // whatever the notification refers to.
        shouldAutoPlay = (savedInstanceState == null) && (!fromNotification);

        // When the playlist manager is idle, an expandable playlist is loaded through the service
        // and arrives later by broadcast. Other playlists are built here from resource arrays and
        // attached at once.
        if (!Radio110950_PlaylistManager.isUpdatingOrExpanding(this)) {
            // Determine whether this playlist needs to be "expanded".
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110950_track_types, R.array.Radio110950_track_files);

            // Open the playlist.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A zero max age is passed when track info is shown or being fetched; otherwise
                // the saved file is accepted for up to 86400000 ms (24 hours).
                long maxAge = (showingTrackInfo || (gettingTrackItem != null)) ? 0 : 86400000L;
                loadPlaylistService(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // path, modes and ownerClassName must stay identical to those in expandPlaylist,
                // so that both paths produce matching playlists.
                expander.path = "Radio110950/radio_playlist_481928_504518_110950";
                expander = expander.withResources(this, R.array.Radio110950_track_files, R.array.Radio110950_track_titles,
                        R.array.Radio110950_track_descriptions, R.array.Radio110950_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Set up the adapter.
                setupRecyclerAdapter();
            }
        } else {
            // When the manager is busy, its result will arrive by broadcast. The expandable flag
            // is worked out again only on a fresh start, since a restored bundle already has it.
            // The refresh progress shows only during an expansion.
            if (savedInstanceState == null) {
                // Determine whether this playlist needs to be "expanded".
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110950_track_types, R.array.Radio110950_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio110950_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize the music controls.
        applyToolbarColor(-1);
    }

    /**
     * The share item is shown as an action with its icon, or removed. The refresh item is kept
     * only when needRefreshAction is set, and its reference is stored so updateRefreshMenuItem and
     * hideRefreshAction can expand or collapse it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                // Put the item in the progress/animating state.
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // The info item is saved only while a fetch is pending; onCreate reads it back as the
        // GettingTrackInfo parcelable.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the background with an expandable playlist: an EXPANDED manager status
     * starts a new expansion, and a SAVED status reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            final PlaylistStatus status = Radio110950_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, not in onStop, means the scroll position is also kept when another activity
        // only partly covers this one.
        savePlaybackState();

        // Do not keep the flag if the activity is not being re-created.
        retainedForConfigChange = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on each start, so a change made elsewhere applies when
        // the screen is shown again.
        preferredStreamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running, and onServiceConnected does the rest.
            final Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound; its connection starts the cache
        // sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, which keeps registrations to one per start.
            android.content.IntentFilter audioFilter = new android.content.IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            android.content.IntentFilter ringtoneFilter = new android.content.IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            android.content.IntentFilter playlistFilter = new android.content.IntentFilter("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes from a service that is already bound, since a reused binding does not call
        // onServiceConnected again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && (!Radio110950_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop early and keeps onPostExecute from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service and unregister receivers.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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

        // The cached title and seek bar views are dropped, so they are looked up again and the
        // title is reloaded from the service on the next start.
        trackTitleView = null;
        seekBar = null;

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The request code is the ringtone type passed by setRingtoneWithPermission. The pending
     * fields are cleared afterwards in every case, denial included, so a stale request cannot run
     * later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. If writing is now allowed,
     * the stored request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
                        setRingtoneWithPermission(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the fetch progress. The info layout is inflated
     * once and kept in trackInfoView, which onPrepareDialog fills. Closing dialog 2 by OK or
     * cancel clears showingTrackInfo. Cancelling dialog 3 cancels the task and removes the cached
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when the value is non-empty; otherwise all three are
            // hidden. An empty title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout with the new text, restoring
                        // the saved offset, which showTrackInfo sets back to 0 for each new item.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts each time dialog 3 is prepared. Live streams get stream info unless
            // the uri equals lastBadHtml. Bundled assets are read from the app's assets, and other
            // items are fetched from their uri. Results come back through the listener objects
            // built from this activity and the item.
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        // Call a task to get the stream's current title.
                        gettingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new Radio110950$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback listener = new Radio110950$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            // Asset paths are relative to the playlist folder, so for example a
                            // folder "a" and uri "b.mp3" open "a/b.mp3"; an empty or null folder
                            // leaves the uri as it is.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // After a failed open, the fetch state is cleared before the dialog is
                            // closed on the handler, so the next request starts cleanly.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            final Handler handler = Radio110950.this.handler;

                            if (handler != null) {
                                handler.post(new Radio110950$17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, the progress dialog is closed with a toast on the main thread.
                final Handler handler = this.handler;

                if (handler != null) {
                    handler.post(new Radio110950$18(this));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        // Group ids match those added in onCreateItemContextMenu. The item id is the list
        // position, and -1 goes to the superclass.
        int playlistGroupType = item.getGroupId();
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (playlistGroupType) {
            case Menu.FIRST + 5: { // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case Menu.FIRST:
            case Menu.FIRST + 1:
            case Menu.FIRST + 2: {
                // Maps the group to the ringtone type used throughout: FIRST gives 1, FIRST + 1
                // gives 2, and FIRST + 2 gives 3 (alarm).
                final int ringtoneType = playlistGroupType - Menu.FIRST + 1;
                boolean isEnabled = false;

                switch (ringtoneType) {
                    case 1: {
                        isEnabled = ringtoneEnabled;
                        break;
                    }
                    case 2: {
                        isEnabled = notificationSoundEnabled;
                        break;
                    }
                    case 3: {
                        isEnabled = alarmSoundEnabled;
                        break;
                    }
                }

                if (isEnabled) {
                    // The system settings grant is checked before storage permission; without it,
                    // the user is sent to the settings screen first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ringtoneType, position);
                    } else {
                        requestWriteSettingsPermission(ringtoneType, position);
                    }
                }

                break;
            }
            case Menu.FIRST + 3: { // Share.
                if (shareEnabled) {
                    String shareText = "";
                    int errorId = R.string.error_no_playlist;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            shareText = buildShareText(selectedItem);

                            // An empty text falls back to a listening_to message built from the
                            // app name.
                            if (shareText.length() == 0) {
                                String stationName = AppUtils.getAppName(this, themeColor);
                                shareText = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case Menu.FIRST + 10: { // Download and play
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);

                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // pending play intents for different downloads do not replace each other.
                        final int downloadRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        final Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110950_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }

                        // Add an Intent to reload the playlist.
                        Intent loadIntent = Radio110950_PlaylistManager.createLoadIntent(this, TRACKS_FILENAME);
                        // The download's play intent also carries a PendingIntent for the playlist
                        // load action, so the playlist can be reloaded when playback starts after
                        // the download.
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to it as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case Menu.FIRST + 11: { // Queue a download
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);

                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            // Queue the request to the service.
                            intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case Menu.FIRST + 12: { // Cancel download.
                // Cancelling a download works only through a bound cache service; there is no
                // intent route for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    // Retrieve the item.
                    final AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: { // Play
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case Menu.FIRST + 15: { // Pause
                if (audioService != null) {
                    // Pause and stop apply only when the service is on this playlist and the
                    // chosen row is its current track.
                    if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case Menu.FIRST + 16: { // Stop
                if (audioService != null) {
                    if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case Menu.FIRST + 17: { // Reset track progress
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    // For the current track of a playing service, the service position is reset
                    // and the cache progress is zeroed. For any other row, only the cache progress
                    // is zeroed. The list is redrawn only if something changed.
                    if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            final String itemUrl = playlist.getUri(position);
                            audioCacheService.setItemProgress(itemUrl, 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset progress in the cache service instead.
                        final String itemUrl = playlist.getUri(position);
                        audioCacheService.setItemProgress(itemUrl, 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case Menu.FIRST + 18: { // Delete file
                if (playlist != null) {
                    // Retrieve the item.
                    final AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Delete the file via the service instead.
                            intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default:
                handled = false;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before refreshing, so it can be restored when the
                // expanded playlist comes back.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.share: {
                // Build the share text
                String title = "";

                // With an active service, the share text is the now-playing text (unless it is the
                // no_track string) plus the current item's link. Otherwise it is built from the
                // playlist's current item. An empty result falls back to the app name.
                if ((audioService != null) && (audioService.isActive())) {
                    final String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasLink()) {
                            if (title.length() > 0) {
                                title = title + " ";
                            }

                            title = title + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        title = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    final String stationName = AppUtils.getAppName(this, themeColor);
                    title = getString(R.string.listening_to, stationName);
                }

                // Share the metadata.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                break;
            }
            // handled stays false after changing the mode, so the superclass also receives the
            // item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop the playback.
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or 0 without a playlist.
        if (id == R.id.play) {
            // Start or resume playback.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause playback.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the playback.
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) { // Skip to the previous track.
            // Skip buttons go through the service only while it plays this playlist; otherwise
            // they just move our own playlist's index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) { // Skip to the next track.
            if (isPlayingThisPlaylist()) {
                // Advance to the next track.
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The playlist's mode is used first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell without resources and stores it as the manager's current playlist.
     * The resource array ids go in the intent, so the service can expand the playlist and, because
     * of SAVE_AFTER_EXPANDING, save it to the file. The result arrives as PLAYLIST_EXPANDED, and
     * the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio110950_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110950/radio_playlist_481928_504518_110950";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110950_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110950_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110950_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110950_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110950_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * The intent carries only the file name; the playlist reaches the manager through
     * setCurrentPlaylist, which must therefore be called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110950.PlaylistManager.action.SAVE", null, this,
                Radio110950_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", TRACKS_FILENAME);

        Radio110950_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs mounted external storage. Live streams are refused. A phone ringtone also needs
     * telephony, but notification and alarm sounds do not. The item and its playlist folder go to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        String path = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(path)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // Cannot write to external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int strId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(strId);
    }

    /**
     * Builds text such as "Song (Artist, 1999)": artist, album and year are joined in that order
     * with ", ", and any that are empty are skipped. A link adds " " plus the uri. An item without
     * a title uses only its uri. The result is always wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String metadataStr = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                metadataStr = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean artistOK = (artist != null) && (artist.length() > 0);
                boolean albumOK = (album != null) && (album.length() > 0);
                boolean yearOK = (year != null) && (year.length() > 0);

                if (artistOK || albumOK || yearOK) {
                    metadataStr += " (";

                    if (artistOK) {
                        metadataStr += artist;

                        if (albumOK) {
                            metadataStr += ", " + album;

                            if (yearOK) {
                                metadataStr += ", " + year;
                            }
                        } else if (yearOK) {
                            metadataStr += ", " + year;
                        }
                    } else if (albumOK) {
                        metadataStr += album;

                        if (yearOK) {
                            metadataStr += ", " + year;
                        }
                    } else if (yearOK) {
                        metadataStr += year;
                    }

                    metadataStr += ")";
                }

                // Add the URL.
                if (item.hasLink()) {
                    metadataStr = metadataStr + ((metadataStr.length() > 0) ? " " : "") + item.uri;
                }
            } else { // Just add the URL.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    metadataStr = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadataStr);
    }

    /**
     * Returns OFF; playlist load and expand broadcasts apply it, overriding a repeat mode chosen
     * earlier.
     */
    private static Playlist.RepeatMode enforcedRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A null uri counts as not different, so no stream fetch is made for it.
     */
    private boolean differsFromLastHtml(String htmlUrl) {
        return (htmlUrl != null) && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then does the dialog work on the main thread through the
     * handler. That closes progress dialog 3, fills the fields, resets the description scroll and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;

        final Handler handler = this.handler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Format the information.
                    applyTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // With no stream info, only the item's own title and description are shown. With info, the
        // song title follows the station title after a blank line. The stream status section lists
        // online state, listeners, peak, maximum and bitrate, one per line.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) { // No information available.
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackShoutcast = "";
            trackDescription = item.description;
            return;
        }

        final String lineSep = System.getProperty("line.separator");

        if (streamInfo.getSongTitle().length() > 0) {
            trackTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
        } else {
            trackTitle = item.title;
        }

        StringBuilder sb = new StringBuilder();
        trackAlbum = "";
        trackArtist = "";
        trackDescription = item.description;

        // A non-zero status counts as online; 0 shows the offline string.
        int resId = (streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
        sb.append(getString(resId)).append(lineSep);
        sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSep);
        sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSep);
        sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSep);
        sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

        trackShoutcast = sb.toString();

        trackYear = "";
    }


    /**
     * Registered in onStart for SetRingtoneService's result and error actions; both branches take
     * no action.
     */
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
     * Handles playlist manager results. Loaded and expanded playlists replace the field, sync with
     * the service and refresh the list. A failed load starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or its playlist matches the current one, so the new object should go to the
                // service as well.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = enforcedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio110950_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist gets the enforced repeat mode and the current shuffle
                    // mode. After syncing and attaching it, it is saved back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupRecyclerAdapter();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the save, because the expand request already
                // asked the manager to save.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Just refresh the adapter.
                final Playlist.RepeatMode repeatMode = enforcedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio110950_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupRecyclerAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.texasusa.Radio110950.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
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
     * Broadcasts are ignored unless the service is on this playlist, so another screen's playback
     * never changes these controls.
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

                // valueOf needs a valid state name in the STATE extra. Preparing and Playing show
                // pause and stop blinking. Stopped resets progress and blanks the title unless it
                // shows no_track. Paused shows play and blinks the time. The rows are redrawn
                // after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControlVisibility(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControlVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra shows 0.
                int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    seekBar.setProgress(position);
                }

                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A non-empty one is blanked while the
                // service is stopped and the title is not already no_track. For example, a late
                // title after Stopped does not bring back the old track name.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background and reads the activity's fields directly. For each playlist item that
     * has a cache entry, it corrects the downloaded flag against the file on disk. It returns
     * whether any change needs the list redrawn, and onPostExecute redraws only if the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        private Radio110950 activity;

        CacheSyncTask(Radio110950 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Sync cache status.
            boolean uiChanged = false;
            int count;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAllowed = NetworkState.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead,
                    // and samePlaylist being false sends any PLAYING or STREAMING entries to
                    // STOPPED.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean available;
                    boolean changeStatus;
                    String itemUrl;

                    count = activity.playlist.size();

                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        itemUrl = item.uri;
                        changeStatus = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                            // A downloaded flag whose file is gone, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED state without the flag either
                            // sets the flag or falls back to NONE.
                            if (cacheItem.downloaded) { // Verify that the file exists.
                                available = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!available) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                    uiChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                available = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (available) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                } else { // Reset the status.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                uiChanged = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are enqueued again only when downloads are allowed
                            // and the item is a downloadable non-live track.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!samePlaylist || !changeStatus) {
                                    // Set the cache status to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    uiChanged = true;
                                }
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // and PAUSED while paused. A stopped service leaves its entry as the
                        // earlier steps set it.
                        if (samePlaylist) {
                            if (changeStatus) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    uiChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    uiChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file and downloaded-flag checks run;
                    // playback states are left alone.
                    count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded) { // Verify that the file exists.
                                boolean fileAvailable = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!fileAvailable) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                    uiChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileAvailable = cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (fileAvailable) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                } else {
                                    // Reset the status.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                uiChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(uiChanged);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean uiChanged = (Boolean) param;

            if (!isCancelled() && uiChanged) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
