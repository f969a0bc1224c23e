/*
 * Plays a radio-style playlist through a bound AudioService and shows it as a RecyclerView list
 * with play, pause and stop controls. Playback commands mostly go to the service as action
 * intents; the activity keeps only its own Playlist and mirrors the service's state. The playlist
 * is either built directly from string-array resources in onCreate, or loaded or expanded by the
 * Radio110956_PlaylistManager service, whose results come back as local broadcasts and are swapped
 * into the activity, the adapter and the service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop saves, unbinds and unregisters, so service-backed
 * work only runs between the two. Context-menu actions cover a track-info dialog filled by
 * background tasks, sharing, setting a track as a system sound after permission prompts, and cache
 * downloads.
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
 * The activity is its own click, item-click and item-context-menu listener; refreshList passes
 * `this` for all three when it creates the PlaylistAdapter.
 */
public class Radio110956 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Created lazily by showToast on first use and reused for every later message, so each message
     * sets text on the same Toast object.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Fallback colors until applyThemeColor replaces them, either from the toolbar theme or from
     * the swatch color given to onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * Created on the thread that builds the activity; task callbacks post through it so dialogs
     * and views are touched from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * serviceBinding marks a bind already requested, so onStart and playTrack don't call
     * bindService a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; it is set when the
     * track resources need expanding and survives recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean retainingConfig;
    /**
     * True when the track resources need expanding by the playlist manager; it gates saving the
     * playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Pending auto-play requests. Whichever of onServiceConnected or refreshList first sees both a
     * playlist and a service consumes them; autoPlayTrack -1 means no specific track was asked
     * for.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog is up. It is saved so the dialog comes back after
     * recreation, and in onCreate it makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingRequestType
     * holds the playlist position of the track. Both are -1 when nothing is pending. They carry
     * the request across the permission prompt and the trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Gate both the context-menu entries in onCreateItemContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Mirrors the text last passed to setTrackTitle. It is saved across recreation and compared
     * against the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Next visibility the blink tick applies to the time view; each tick applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections from the trackInfo* fields below, and onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask is the running fetch,
     * kept so the progress dialog's cancel and onDestroy can stop it. A non-null pendingItem is
     * also saved in the bundle.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata query returned no data. isNewSource checks it so
     * that stream is not queried again. It is written from the stream task's listener and kept
     * across recreation.
     */
    volatile String lastFailedSource;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be replaced by the service's own instance on connect, or by
     * the manager's playlist when a LOADED or EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Null whenever the refresh item is absent from the menu. In that case updateRefreshItem only
     * records the request in progressWhenReady, and onCreateOptionsMenu applies it once the item
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * Lazily looked up and cached view references; onStop nulls trackTitleView and seekBar so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Registered in onStart and nulled in onStop after unregistering; onStart uses the null check
     * to decide whether to register again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder pendingCacheRequest;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share fallbacks pass it
     * to getAppName.
     */
    int accentColor = -1;

    /**
     * Managed-dialog ids for showDialog and removeDialog. The progress dialog shows while track
     * info is fetched, and the track-info dialog shows the result.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private static boolean firstRun = true;
    private int toolbarColor;
    /**
     * Default display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * On connect, keeps the service reference, updates the controls, then reconciles the
     * activity's playlist with the service's and consumes any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service through serviceRef; the null checks on
            // audioService below allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The controls are brought up to date before the playlists are compared, so the
            // buttons and time text reflect whatever the service is already doing.
            syncPlayerUi();
            // onStop stops the blink timer, so a service still paused on this playlist gets the
            // blinking time display restarted after rebinding.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist!=null && audioService!=null) {
                Playlist svcList = audioService.getPlaylist();
                // A service with no tracks is given this playlist without auto-play. A service
                // already holding an equivalent list wins instead: the activity and the adapter
                // adopt the service's instance, so both share one current index and playback
                // state.
                if (svcList==null || svcList.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcList)) {
                    playlist = svcList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter!=null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // Auto-play runs only when the service is stopped, or is paused on a different
                // playlist, so a paused track of this same list is not restarted. Either way the
                // request is cleared, so a later reconnect doesn't replay it.
                boolean svcSame = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !svcSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !svcSame)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its files and starts a CacheSyncTask pass over the
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The cache is selected and loaded before CacheSyncTask starts, because the task reads
            // every item's cache record through this service.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110956_cache.dat");
            // The task's activity field must be set before execute, since doInBackground
            // dereferences it with no null check.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110956.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Any queued cache request is dropped along with the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * Builds the share text as the listening_to string around a description of the item. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". An item with a web
     * link also gets its source appended after a space. An item with no title falls back to its
     * source, and a null item gives an empty name. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String songName = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The present parts are joined by ", " in the order artist, album, year. For
                // example title "Song" with only album "B" gives "Song (B)", and all three ("A",
                // "B", "1999") give "Song (A, B, 1999)". With none of them the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", ";
                            track += album;
                            if (hasYear) {
                                track += ", ";
                                track += year;
                            }
                        } else if (hasYear) {
                            track += ", ";
                            track += year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", ";
                            track += year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }

                // The uri is added only for items that report a link, so local or asset tracks
                // share their description alone.
                if (item.hasLink()) {
                    String source = item.uri;
                    if (track.length() > 0) {
                        songName = track + " " + source;
                    } else {
                        songName = track + source;
                    }
                } else {
                    songName = track;
                }
            } else {
                // With no title the uri stands in as the name; a null or empty uri leaves the name
                // empty.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    songName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songName);
    }

    /**
     * Records the request code and position, then makes sure the app may write external storage
     * before setting the sound. With permission already granted it acts at once and clears the
     * pending pair. Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        // Check for permission to write to external storage
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            // We don't have permission for this.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show an explanation of why we need the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // The same listener serves both buttons. OK asks for the permission;
                        // cancel clears the pending pair so a later result can't act on a stale
                        // track.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            // Reads the field rather than the captured parameter; it holds the
                            // same value unless another request has replaced it while the dialog
                            // was open.
                            ActivityCompat.requestPermissions(Radio110956.this, permissions, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                };
                // Back or tapping outside the dialog counts as declining and clears the pending
                // pair.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Without a rationale the system prompt appears directly, and the answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // We have permission to write to external storage
            switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after acting, so a later onActivityResult doesn't repeat the request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service for the saved json file. maxAgeMS
     * bounds how old a saved copy may be: onCreate passes 0 while track info is being restored and
     * 24 hours (86,400,000 ms) otherwise. The answer comes back through the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED actions that PlaylistManagerReceiver listens for.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110956.PlaylistManager.action.LOAD", null, this, Radio110956_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110956_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * True for any non-null uri other than lastFailedSource. For example, after a failed query on
     * "x", isNewSource("x") is false, so onPrepareDialog shows empty info at once instead of
     * querying the network again.
     */
    private boolean isNewSource(String source)
    {
        return (source!=null && !source.equals(lastFailedSource));
    }

    /**
     * Called from task callbacks, possibly off the main thread. It clears the pending fetch first,
     * then posts all dialog and field work to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt
                    // through onCreateDialog the next time it is shown.
                    removeDialog(DIALOG_PROGRESS);
                    // Both null and the exact StreamInfo.empty() instance (compared by reference)
                    // count as no data; either way only the title and description are shown.
                    if (streamInfo!=null && streamInfo!=StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song now on air.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status is reported as online.
                        int statusId = (streamInfo.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Builds five lines joined by the platform line separator: status, current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        String status = getString(statusId) + eol +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields, so artist, album and year are cleared, which
                    // makes onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be separate
     * objects, and persists it under PLAYLIST_MODE in the getPrefs file. A null or empty message
     * skips the toast, as the options-menu path passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist!=null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcList = (audioService!=null ? audioService.getPlaylist() : null);
        if (svcList!=null) {
            svcList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode and on the activity's list directly, then
     * persists it under REPEAT_MODE. Toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by `which`; dismissing without a
     * button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause shows only when the caller says playing and the service holds this playlist; otherwise
     * play shows. Exactly one of the two is visible, and both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean display = (isPlaying && isPlaybackActive());
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setVisibility(display ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setVisibility(display ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /**
     * Stores the pending pair, then explains and sends the user to the system screen for modifying
     * settings under request code 50. onActivityResult rechecks on return and continues to the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        // Request permission to write to settings
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message!=null && message.length()>0) {
            if (toast==null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the foreground color of the toolbar theme; any other value is used as is, as
     * onToolbarSwatchReady passes its status color. The result tints the play, pause and stop
     * icons and colors the title and time texts.
     */
    void applyThemeColor(int overrideColor)
    {
        if (overrideColor==-1) {
            // A theme id of 0 means the toolbar_theme attribute isn't set, and themeColor keeps
            // its previous value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId!=0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));
            }
        } else {
            themeColor = overrideColor;
        }

        // The text color starts as the theme color and is tinted by the toolbar theme when there is one
        textColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId!=0) {
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), themeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView!=null) {
            // SRC_IN replaces every opaque pixel of the icon with themeColor, keeping only the
            // icon's shape.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView!=null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView!=null) {
            trackView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView!=null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView!=null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist present, a valid position, not a live stream,
     * and for ringtones isGsmPhone. Each failure shows a long toast and returns. The actual work
     * goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for any other value, so ringtoneType must be one of the
            // three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist==null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (item==null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isGsmPhone() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view isn't found, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView==null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String message)
    {
        if (currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Shows the service's position in the time text and seek bar, and reschedules itself every
     * 1000 ms while the service is playing; once playback stops it stops rescheduling. A position
     * of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int curTime = audioService.getPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setTimeText(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(curTime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curTime = audioService.getPosition();
                    if (curTime != -1) {
                        setTimeText(TimeFormatter.format(curTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // setTimeText above looks up currentTimeView when it is null, so it is set
                        // here as long as the layout has R.id.time_current.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is assumed allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Moves the playlist cursor, then fetches the item from the adapter. With no adapter or no
     * item at that position, nothing is sent. Otherwise the service is given this playlist and a
     * play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        AudioItem item;
        if (playlist!=null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        item = (adapter!=null ? (AudioItem)adapter.getItem(position) : null);

        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio110956.this, audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes syncPlayerUi fetch the service's now-playing
            // text again, since it only sets the title when this view is null.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected later
            // updates the controls; when bound, they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        String tag = "Radio";
        String suffix = "_event";
        return tag.toLowerCase() + suffix;
    }

    /**
     * Play sends the current index (0 with no playlist) and PLAYER_TYPE 3, the same player type
     * set on the service elsewhere. Pause and stop only send their action to the service. All of
     * them need a connected service.
     */
    @Override
    public void onClick(View view)
    {
        if (view!=null) {
            int viewId = view.getId();
            if (viewId==R.id.play) {
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist!=null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId==R.id.pause) {
                if (audioService!=null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId==R.id.stop) {
                if (audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId==R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, so the
                // highlighted track changes without playing.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId==R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist!=null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId==R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                if (currentShuffleMode==Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId==R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the list position;
     * onContextItemSelected decodes both. Groups: 6 info, 1 to 3 system sounds, 4 share, 11, 12,
     * 13 and 19 cache actions. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Uses the same phone test as setAsRingtoneOrSound, so the ringtone entry isn't
            // offered where that method would refuse it.
            if (ringtoneAllowed && isGsmPhone()) {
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
            // Cache actions are offered only for downloadable items that aren't live streams, the
            // same test the handlers repeat.
            if (item!=null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio110956_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper, with the "material" key, whether the parent screen can be navigated
     * to.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. With the grant now present and a pair still
     * pending, it continues to the storage permission step; without it the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode!=-1 && pendingRequestType!=-1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each tick flips the time view between visible and invisible. It starts when playback pauses,
     * and every stop path sets the view back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView!=null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, reads auto-play
     * extras, then either builds the playlist from resources or asks the manager to load it.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110956_activity_title);

        // Inflate the custom controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls!=null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view==null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton==null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton!=null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor==-1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean hasTrackInfo = false;

        if (savedInstanceState!=null) {
            // A fetch that was in flight counts as track info to restore, even if the dialog
            // itself wasn't showing yet.
            showingTrackInfo = hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedSource = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem!=null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent!=null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation doesn't replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }

        // On a fresh start that didn't come from the notification, track 0 plays once the service
        // connects, if the service is idle.
        autoPlayOnStart = (savedInstanceState==null && fromNotification==false);

        // When the manager isn't already loading, the resources decide the path: expandable lists
        // are loaded from the saved file, and plain ones are built right here.
        if (!Radio110956_PlaylistManager.isLoading(this)) {
            boolean needsExpanding = Playlist.isExpandable(this, R.array.Radio110956_track_types, R.array.Radio110956_track_files);
            playlistExpandable = needsExpanding;
            if (needsExpanding) {
                needRefresh = true;
                // 24*60*60*1000 = 86,400,000 ms, one day. It drops to 0 when track info is being
                // restored.
                long maxAge = 24*60*60*1000;
                if (showingTrackInfo || hasTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Built synchronously from four parallel string arrays. playlist and audioService
                // are both still null at this point, since binding happens in onStart, so
                // getPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio110956/radio_playlist_481928_504518_110956";
                builder = builder.withResources(this, R.array.Radio110956_track_files, R.array.Radio110956_track_titles, R.array.Radio110956_track_descriptions, R.array.Radio110956_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load is already running: only a fresh start recomputes the flags, because restored
            // ones came from the bundle. If an expansion is running, refresh progress is
            // requested; updateRefreshItem defers it when the menu doesn't exist yet.
            if (savedInstanceState==null) {
                boolean needsExpanding = Playlist.isExpandable(this, R.array.Radio110956_track_types, R.array.Radio110956_track_files);
                playlistExpandable = needsExpanding;
                needRefresh = needsExpanding;
            }
            if (Radio110956_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes WINDOW_SERVICE returns a WindowManager; only the returned display is
        // null-checked.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay!=null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Uses the theme-derived color until onToolbarSwatchReady supplies a swatch color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused, and onPrepareDialog refreshes it before
     * every show. removeDialog discards the instance so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and forgets the item, so no
            // info dialog follows.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (pendingTask!=null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return pdialog;
        case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflator = LayoutInflater.from(this);
            // Inflated with no parent because the AlertDialog supplies the container. It is kept
            // for onPrepareDialog and onSaveInstanceState.
            trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag, so the dialog isn't re-shown
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return alert;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item survives only while needRefresh
     * is set, and refresh progress requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean addSearch;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem!=null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        addSearch = false;
        // Search is not added to this menu.
        return super.onCreateOptionsMenu(menuInflater, menu, addSearch);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch so its callback doesn't show dialogs for a finished
        // activity.
        if (pendingTask!=null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The reference is dropped here rather than on unbind, which lets a restart refresh the
        // controls before the new connection arrives.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles refresh, shuffle and repeat modes, share and stop; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
        case R.id.refresh:
            // The scroll position is saved before re-expanding, so the list returns to the same
            // row after the new playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist!=null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist!=null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist!=null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.share:
            String nowPlaying = "";
            // Share text comes from the active service's now-playing text, else from the
            // playlist's current item, else falls back to the app name.
            if (audioService!=null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem!=null && currentItem.hasLink()) {
                    // A link is appended after a space, or stands alone when there was no title
                    // text.
                    if (nowPlaying.length()>0) {
                       nowPlaying += ' ';
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length()==0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService!=null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        if (handled) {
            return true;
        }
        return (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll row, playback state and current index are saved on every pause.
        savePlaylistPosition();
        retainingConfig = false;
    }

    /**
     * For the progress dialog, starts a fetch that fits the item: a live stream queries stream
     * metadata unless it failed before, an asset reads tags from its file descriptor, and anything
     * else is fetched remotely. Each path ends by showing the info dialog through the handler. For
     * the info dialog, fills the sections from the trackInfo* fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View heading, line;

        switch (id) {
        case DIALOG_PROGRESS: {
            final AudioItem item = pendingItem;
            if (item!=null) {
                if (item.type.isLiveStream()) {
                    // Live streams: query the stream's metadata unless this source failed before
                    if (isNewSource(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                // An empty result records the uri, so the next request for this
                                // stream skips the network.
                                if (streamInfo==null || streamInfo==StreamInfo.empty()) {
                                    lastFailedSource = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        // Returns right after starting the task, so the tag-reading paths below
                        // don't run for streams.
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream that failed before shows its title and description at once, without
                    // a query.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Callback tagListener = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year)
                    {
                        // Clears the pending fetch first, so a cancel arriving after this point
                        // finds nothing to cancel.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler!=null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    // An empty tag title falls back to the playlist title.
                                    trackInfoTitle = (title!=null && title.length()>0 ? title : item.title);
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String source = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder is prefixed when non-empty: folder "f" and uri "a.mp3" give
                        // "f/a.mp3".
                        String path = (folder!=null && !"".equals(folder) ? folder + "/" + source : source);
                        // openFd throws IOException for a missing or compressed asset, which the
                        // catch below turns into a plain info dialog.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler!=null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Passing null shows only the playlist title and description.
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Neither a stream nor an asset, so the uri is fetched remotely.
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // There is no item to look up, so the progress dialog is removed on the next loop
            // pass, with a failure toast.
            if (handler!=null) {
                handler.post(new Radio110956$18(this));
            }
            break;
        }
        case DIALOG_TRACK_INFO:
            // Each of the five sections (title aside) has a heading, a divider line and a text.
            // All three are shown for a non-empty value and set to GONE otherwise. An empty title
            // shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView!=null) {
                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view!=null) {
                    view.setText((trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                    if (heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view!=null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view!=null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                    if (heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view!=null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view!=null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null && trackInfoYear.length()>0) {
                    if (heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view!=null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view!=null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                    if (heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view!=null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view!=null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                    if (heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view!=null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            // The scroll restore is posted, so it runs after layout, when the
                            // ScrollView knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view!=null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRequestType carries the track position chosen in the context menu. A denied or empty
     * result does nothing, and the pending pair is cleared afterwards for every code, including
     * ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides: EXPANDED re-expands and SAVED
     * loads a copy up to one day old. Any other status leaves the list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110956_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED) {
                long maxAge = (24*60*60*1000); // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only when the service holds a playlist matching this one. It gates UI updates, every
     * broadcast the audio receiver handles, and whether prev and next go to the service.
     */
    private boolean isPlaybackActive()
    {
        return (audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the info dialog is showing, the scroll offset is read live from its view; otherwise the
     * last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem!=null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a player-type preference change applies on return to this
        // screen.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Start if not already running, otherwise just bind to it.
        if (!serviceBound && !serviceBinding) {
            // BIND_AUTO_CREATE creates the service if needed, and the START action and PLAYER_TYPE
            // extra travel with the bind intent.
            serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start in which it isn't already bound; its
        // connection starts the cache sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Create the BroadcastReceiver for playback updates
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create the BroadcastReceiver for ringtone setting
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create the BroadcastReceiver for playlist data state changes
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference across onStop, so on a restart this refreshes the
        // controls before the new connection arrives; on the first start it returns at once.
        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, and unregisters and nulls the receivers so onStart registers them
     * again. Cached title and seek-bar views are dropped so they are looked up afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio110956_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        // Stops blinking and pending progress updates, leaving the time text visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor)
    {
        // -1 means no toolbar color; the controls background then keeps its current color, while
        // the icons are still tinted.
        if (toolbarColor!=-1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls!=null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(statusColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view, which hideRefreshProgress collapses. With no item
     * yet, it records the request so onCreateOptionsMenu applies it.
     */
    private final void updateRefreshItem()
    {
        boolean delayed;
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        } else {
            // The menu item isn't there yet; start when the options menu is created
            delayed = true;
        }
        progressWhenReady = delayed;
    }

    private final void hideRefreshProgress()
    {
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only with a connected cache service, a non-empty path, and a file at the location the
     * service maps that path to.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService!=null && path!=null && path.length()>0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state when the two lists match. With a non-matching list on the service it returns without
     * touching the service. With no service list, newPlaylist is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService!=null && newPlaylist!=null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList!=null) {
                Playlist.prepare();
                if (svcList != newPlaylist) {
                    if (!svcList.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = svcList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing. Otherwise newPlaylist is searched for the current item, then for
                    // its uri; no current item gives -1.
                    if (index==-1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current!=null) {
                            index = newPlaylist.indexOf(current);
                            if (index==-1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own cursor alone.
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
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing. It returns whether any record changed, and onPostExecute
     * redraws the list only then. Cancellation is checked between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio110956 activity;

        @Override
        final protected Object doInBackground(Object params[])
        {
            String source;
            AudioItem item;

            boolean changed = false;
            if (activity.playlist!=null && activity.audioCacheService!=null) {
                // Storage and download availability are read once per pass, not per item.
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                boolean cacheEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService!=null) {
                    boolean svcSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes itemSame false for
                    // every row, so no row is marked as playing.
                    AudioItem curItem = (svcSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int index = 0; index<count && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item!=null) {
                            source = item.uri;
                            boolean itemSame = item.isSameAs(curItem);
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                // A pinned item keeps its downloaded mark only with the storage available
                                // with its file still on disk. In every other case it is marked
                                // not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items are re-queued when downloads are allowed. A PLAYING
                                // or STREAMING mark on a row that isn't the service's current item
                                // is reset to STOPPED.
                                if (cacheEnabled && currentState==CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((currentState==CacheItem.CacheState.PLAYING || currentState==CacheItem.CacheState.STREAMING) && (!svcSame || !itemSame)) {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the live service state: playing
                            // gives STREAMING or PLAYING and paused gives PAUSED. A stopped
                            // service leaves the record untouched.
                            if (svcSame && itemSame) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(source, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; no play state is
                    // changed.
                    int count = activity.playlist.size();
                    for (int index = 0; index<count && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            source = item.uri;
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setItemDownloaded(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist!=null) {
                AudioCacheService dummy = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        final protected void onCancelled()
        {
        }

        @Override
        final protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // A cancelled or unchanged pass leaves the list as drawn.
            if (!isCancelled() && changed && activity.recycler!=null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when there is no telephony manager or the phone type is anything but NONE; devices
     * reporting PHONE_TYPE_NONE get false.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
     * the scroll row saved by savePlaylistPosition and consumes a pending auto-play with the same
     * stopped-or-paused-elsewhere test as onServiceConnected.
     */
    private void refreshList()
    {
        if (recycler==null) {
            return;
        }
        if (recycler.getAdapter()==null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110956));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity and separate from the getPrefs file that
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack>=0) {
                boolean svcSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !svcSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending it returns early; autoPlayOnStart is already false
                // then.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean svcSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !svcSame)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position<0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the list position and the group id is the action, as added in
     * onCreateItemContextMenu. Info, system-sound, share and cache actions return true themselves;
     * play falls through to the shared tail after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem contextItem;

        int selectedTrack = item.getItemId();
        if (selectedTrack==-1) {
            return super.onContextItemSelected(item);
        }
        int itemId = item.getGroupId();
        if (itemId==6) { // Track info
            if (playlist!=null) {
                contextItem = playlist.getItem(selectedTrack);
                if (contextItem!=null) {
                    contextItem.type.isLiveStream();
                    // Storing the item and then showing the progress dialog makes onPrepareDialog
                    // start the matching fetch.
                    pendingItem = contextItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (itemId) {
        case 1: // Ringtone
            if (ringtoneAllowed) {
                // Writing system settings is checked first; once it is granted, the storage
                // permission step follows and then the sound is set.
                if (canWriteSettings()) {
                    requestStoragePermission(1, selectedTrack);
                } else {
                    requestWriteSettingsPermission(1, selectedTrack);
                }
            }
            return true;
        case 2: // Notification
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, selectedTrack);
                } else {
                    requestWriteSettingsPermission(2, selectedTrack);
                }
            }
            return true;
        case 3: // Alarm
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, selectedTrack);
                } else {
                    requestWriteSettingsPermission(3, selectedTrack);
                }
            }
            return true;
        case 4: // Share
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem!=null) {
                        String songName = buildNowPlayingText(selectedItem);
                        // buildNowPlayingText always wraps the name in listening_to, so this
                        // fallback only applies if that string formats to empty.
                        if (songName.length()==0) {
                            String title = AppUtils.getAppName(this, accentColor);
                            songName = getString(R.string.listening_to, title);
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", songName);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent!=null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        case 11: // Play and cache
            if (playlist!=null) {
                contextItem = playlist.getItem(selectedTrack);
                if (contextItem!=null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {

                    // Create narrow-scope intent to play this audio once caching completes
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = contextItem.title;
                    Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", selectedTrack);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    if (playlist!=null) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                    }
                    // The playlist id, manager prefix and load intent go with the play request.
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110956_PlaylistManager.getActionPrefix());
                    if (title!=null && !title.isEmpty()) {
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                    }

                    // A PendingIntent that reloads this playlist
                    Intent loadIntent = Radio110956_PlaylistManager.createLoadIntent(this, "Radio110956_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    // Put our intent in a PendingIntent that will be called when the download finishes
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            // With the cache service bound, it downloads directly with the play
                            // intent attached. Otherwise a DOWNLOAD intent carries the same
                            // PendingIntent as AUTOPLAY_INTENT.
                            audioCacheService.download(contextItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", contextItem.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        // Leaves the switch, so the shared tail below runs for this case.
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        case 12: // Download
            if (playlist!=null) {
                contextItem = playlist.getItem(selectedTrack);
                if (contextItem!=null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                    if (audioCacheService!=null) {
                        // Bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the service.
                        audioCacheService.enqueueDownload(contextItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", contextItem.uri);
                    intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            return true;
        case 13: // Cancel download
            if (playlist!=null && audioCacheService!=null) {
                contextItem = playlist.getItem(selectedTrack);
                if (contextItem!=null) {
                    audioCacheService.cancelDownload(contextItem.uri);
                    return true;
                }
            }
            return true;
        // Groups 14 and 15 both play the chosen track and reach the shared tail.
        case 14:
        case 15: // Play
            playTrack(selectedTrack);
            break;
        case 16: { // Pause
            if (audioService!=null && playlist!=null) {
                // Pause and stop act only when the service holds this playlist and the position is
                // valid.
                boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(selectedTrack);
                if (canPause) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            return true;
        }
        case 17: { // Stop
            if (audioService!=null && playlist!=null) {
                boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(selectedTrack);
                if (canStop) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            return true;
        }
        // When the service plays this list, its position is reset and the cached progress zeroed;
        // otherwise only the cached progress is zeroed. Rows are redrawn when something changed.
        case 18: { // Clear progress
            if (audioService!=null && playlist!=null) {
                boolean updated = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(selectedTrack)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService!=null) {
                        String url = playlist.getUri(selectedTrack);
                        audioCacheService.setItemProgress(url, 0);
                    }
                    updated = true;
                } else if (audioCacheService!=null) {
                    String url = playlist.getUri(selectedTrack);
                    audioCacheService.setItemProgress(url, 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        }
        case 19: { // Delete file
            if (playlist!=null) {
                contextItem = playlist.getItem(selectedTrack);
                if (contextItem!=null) {
                    if (audioCacheService!=null) {
                        audioCacheService.deleteCachedFile(contextItem.uri);
                        return true;
                    }
                    // Without a bound cache service the delete goes out as a DELETE intent.
                    Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", contextItem.uri);
                    startService(intent);
                    return true;
                }
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Saves the first fully visible row, using 0 when none is, plus the playlist's playback state
     * name and current index, into this activity's private preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager!=null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex==RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private final Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist!=null) {
                return playlist.shuffleMode;
            }
            if (audioService!=null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private final SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds a bare playlist with the current modes, hands it to the manager through
     * setCurrentPlaylist, then sends EXPAND with the four track resource ids and a request to save
     * afterwards. The result comes back as PLAYLIST_EXPANDED; refresh progress shows meanwhile.
     */
    private final void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110956_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio110956/radio_playlist_481928_504518_110956";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio110956_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110956_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110956_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110956_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110956_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110956_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110956.PlaylistManager.action.SAVE", null, this, Radio110956_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110956_playlist.json");
        // The playlist travels to the manager through its static holder, not through the intent.
        Radio110956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the controls only while the service plays this playlist. The title is set only when
     * the cached title view is null, and a playing service gets the progress updater (re)started.
     */
    private void syncPlayerUi()
    {
        if (audioService==null || !isPlaybackActive()) {
            return;
        }
        if (audioService.isActive()) {
            if (trackTitleView==null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int curTime = audioService.getPosition();
            String timeText = (curTime!=-1 ? TimeFormatter.format(curTime) : "0:00");
            setTimeText(timeText);
            if (audioService.isPlaying() && currentTimeView!=null) {
                // Removing first keeps at most one pending updater, however often this runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist into the activity, the adapter and
     * possibly the service; NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        final public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the swap: the service takes the new list
                // only if it had none or held a matching one.
                boolean doPlay = audioService!=null;
                if (doPlay) {
                    Playlist svcList = audioService.getPlaylist();
                    doPlay = svcList==null || svcList.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedList = Radio110956_PlaylistManager.getCurrentPlaylist();
                if (savedList!=null) {
                    playlist = savedList;
                    // Repeat is reset to OFF while the shuffle mode is kept from before the swap.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A service paused on this list restarts the blink display, the same as after
                    // connecting.
                    if (audioService!=null && isPlaybackActive() && audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doPlay = audioService!=null;
                if (doPlay) {
                    Playlist svcList = audioService.getPlaylist();
                    doPlay = svcList==null || svcList.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedList = Radio110956_PlaylistManager.getCurrentPlaylist();
                if (savedList!=null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if (!"com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.texasusa.Radio110956.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusString!=null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService; neither leads to a change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        final public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring all of them while the service isn't
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        final public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;
                String engineState = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; a null or unknown value makes valueOf
                // throw.
                playbackState = AudioService.PlaybackState.valueOf(engineState);
                switch (playbackState) {
                // Preparing shows pause ahead of time, stops blinking and resets the time to
                // "0:00".
                case Preparing:
                    if (audioService!=null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar==null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar!=null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it shows a real track, so the no_track
                    // placeholder stays.
                    if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Rows are redrawn after every state change so the current row's marks update.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar!=null) {
                    int curTime = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curTime);
                    setTimeText(TimeFormatter.format(curTime));
                } else {
                    int curTime = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(curTime));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, real text is blanked unless the title
                // already shows no_track; for example a stop with title "Song" on screen leaves
                // the title empty.
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService!=null && audioService.getPlaybackState()==AudioService.PlaybackState.Stopped) {
                    if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (msg!=null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        final public void onReceive(Context context, Intent intent)
        {
        }
    }
}
