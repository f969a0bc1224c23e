/*
 * Runs a radio screen on Android: a list of audio items, play, pause and stop controls, a toolbar
 * menu and a long-press menu for each row. Playback happens in AudioService and downloads in
 * AudioCacheService. Both are bound in onStart and released in onStop, driven through method calls
 * and service intents, and they report back through local broadcast receivers. The playlist is
 * either built at once from resource arrays, or loaded, expanded and saved by
 * Radio110935_PlaylistManager, which returns it through a static slot and announces it by
 * broadcast. The playlist, audioService and cacheService fields are the state the handlers share.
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
 * Receives three kinds of callbacks on itself: View.OnClickListener for the play, pause and stop
 * buttons, and the two PlaylistAdapter listeners, which report a row position for taps and long
 * presses. Row positions are used directly as indexes into the playlist field.
 */
public class Radio110935 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * The trackInfo* fields hold the text of the track-info dialog (id 2). showTrackInfo and the
     * asset-failure path fill them, and onPrepareDialog copies them into the views.
     * onSaveInstanceState and onCreate carry them across recreation, so a reopened dialog shows
     * the same content. trackInfoScrollY is the description's scroll offset and is reset to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to pick the lookup. It is saved only when non-null. Finding it on restore makes
     * onCreate ask for the playlist with a max age of 0 instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup currently running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption and clears it, and showTrackInfo clears it when a
     * result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream uri checked by isNewBadHtml: when a stream's uri equals it, no StreamInfoTask is
     * started and the dialog opens with StreamInfo.empty(). It is volatile, so a write from any
     * thread is visible to the readers here, and it is kept in the saved state under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown with the stored fields; the dialog's OK
     * button and its cancel clear it. onPrepareDialog fills the views only when it is set, and
     * onCreate uses it, like trackInfoItem, to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1, meaning not resolved yet; onCreate replaces it with AppUtils.getAccentColor.
     * The value is also passed to AppUtils.getAppName when the fallback share text is built.
     */
    int defaultColor;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created each time the cache service connects and is cancelled in onStop; the
     * field lets onStop reach the running task.
     */
    private Radio110935.CacheSyncTask cacheSyncTask;
    /**
     * The views below are looked up lazily with findViewById and cached. onStop sets
     * trackTitleView and seekBar back to null, and playTrack does the same for trackTitleView, so
     * the next use looks them up again. syncPlaybackState relies on a null trackTitleView to know
     * it should reload the now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast;
    /**
     * Binding guards for the audio service. onStart binds only when neither flag is set,
     * serviceBinding is set before bindService is called, and serviceBound is set when the
     * connection arrives. onStop clears both after unbinding, and playTrack binds again while
     * serviceBound is still false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private CacheServiceHolder cacheConnectionState;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded. The playlist then
     * travels through the manager service: loaded, expanded, saved on stop and reloaded on
     * restart. When it is false, onCreate builds the list in-process and the manager is not asked
     * to load or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is used once, by
     * whichever of refreshPlaylistView and onServiceConnected first has both a playlist and the
     * service, and is cleared whether or not playback started.
     */
    private boolean shouldAutoPlay;
    /**
     * Refresh menu item, kept only when needRefreshAction is set and null until the options menu
     * is built. updateRefreshVisibility expands its action view and hideRefreshAction collapses
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to expand the refresh action made before the menu existed;
     * onCreateOptionsMenu replays it. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Pending context-menu action and row, kept across permission dialogs, the system settings
     * screen and onRequestPermissionsResult. The action uses the menu group numbers (1 ringtone, 2
     * notification, 3 alarm), not the sound type that setAsRingtone takes. -1 means nothing is
     * pending, and each outcome path resets both fields.
     */
    private int pendingRequestCode;
    private int pendingRequestTrack;
    /**
     * Tint used for the control icons and texts; the constructor's constant holds until
     * applyToolbarColor replaces it. accentColor is computed alongside it.
     */
    private int themeColor;
    private int toolbarColor;
    private int accentColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view was missing. It is saved
     * as "StatusText" and put back into the title on recreation, and the Stopped handling compares
     * it with the no_track string.
     */
    private String statusText;
    private int lastRotation;
    /**
     * Flips on each blinker tick, so the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private PlayerType mediaMode;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. The track-info results use it to switch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track index to start, taken from the launching intent's "AutoPlayTrack" extra only when
     * there is no saved state, so a recreated activity does not start it again. -1 means none;
     * when set, it takes precedence over shouldAutoPlay.
     */
    private int autoPlayTrack;
    /**
     * The list shown and played. The manager's broadcasts replace it, and so does the service's
     * own instance when the two match on connection, so a reference taken earlier may no longer be
     * the current list.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Feature switches fixed in the constructor. onCreateItemContextMenu and onContextItemSelected
     * check them, so with ringtone, notification and alarm off, those actions are neither offered
     * nor run.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Content view of dialog 2, inflated when the dialog is first created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Connection to AudioService. On connect it syncs the visible state, reconciles the activity's
     * playlist with the service's and runs any pending autoplay. A disconnect only clears
     * serviceBound and leaves audioService set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio110935.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio110935.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so it updates the title, time and
            // buttons only if the service already holds a matching playlist.
            Radio110935.this.syncPlaybackState();
            // When the service already holds this playlist and is paused, the blinker is started,
            // as the Paused broadcast does.
            if (Radio110935.this.audioService != null && Radio110935.this.isPlayingPlaylist() && Radio110935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio110935.this.blinker != null) {
                    Radio110935.this.blinker.start();
                }
            }

            // A non-empty service playlist that matches replaces the activity's, so both share one
            // instance and its current index. An empty or missing one is given the activity's
            // list. A non-empty one that does not match stays in the service, and the activity
            // keeps its own.
            if (Radio110935.this.playlist != null && Radio110935.this.audioService != null) {
                Playlist servicePlaylist = Radio110935.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio110935.this.playlist.matches(servicePlaylist)) {
                        Radio110935.this.playlist = servicePlaylist;
                        Radio110935.this.audioService.playerType = 3;
                        Radio110935.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio110935.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio110935.this.audioService.setPlaylist(Radio110935.this.playlist);
                    Radio110935.this.audioService.playerType = 3;
                    Radio110935.this.audioService.setAutoPlay(false);
                }

                // Autoplay may start only if the service is stopped, or is paused on another list.
                // Example: a service paused on this same list gives false, so the paused session
                // is kept, yet the autoplay flags below are still cleared.
                boolean canAutoPlay = Radio110935.this.audioService.isStopped() || (Radio110935.this.audioService.isPaused() && !Radio110935.this.playlist.matches(Radio110935.this.audioService.getPlaylist()));
                // An explicit autoPlayTrack wins over shouldAutoPlay, which starts track 0. Both
                // are cleared, so a later reconnect or refreshPlaylistView does not start playback
                // again.
                if (Radio110935.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio110935.this.playTrack(Radio110935.this.autoPlayTrack);
                    }
                    Radio110935.this.autoPlayTrack = -1;
                    Radio110935.this.shouldAutoPlay = false;
                } else {
                    if (Radio110935.this.shouldAutoPlay) {
                        if (canAutoPlay) {
                            Radio110935.this.playTrack(0);
                        }
                        Radio110935.this.shouldAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio110935.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache files and starts a
     * CacheSyncTask; a disconnect clears cacheBound and cacheConnectionState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio110935.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio110935.this.cacheBound = true;
            // selectCache and loadCache are called before the sync task is created, so the task
            // checks the cache this activity asked for.
            Radio110935.this.cacheService.selectCache("audio_cache.dat");
            Radio110935.this.cacheService.loadCache("Radio110935_cache.dat");
            // A new task is needed on every connection because an AsyncTask instance can be
            // executed only once. The activity is set before execute, since doInBackground reads
            // it.
            Radio110935.this.cacheSyncTask = new CacheSyncTask();
            Radio110935.this.cacheSyncTask.activity = Radio110935.this;
            Radio110935.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio110935.this.cacheBound = false;
            Radio110935.this.cacheConnectionState = null;
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up. Visibility 0 is View.VISIBLE
            // and 4 is View.INVISIBLE, which hides the text but keeps its space, so the controls
            // do not shift while the label blinks.
            if (Radio110935.this.currentTimeView != null) {
                TextView label;
                int visibility;
                if (Radio110935.this.blinkVisible) {
                    label = Radio110935.this.currentTimeView;
                    visibility = 0;
                } else {
                    label = Radio110935.this.currentTimeView;
                    visibility = 4;
                }

                label.setVisibility(visibility);
                Radio110935.this.blinkVisible = !Radio110935.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the elapsed time once a second. Each run reads the position from the service and
     * reposts itself only while isPlaying is true, so the chain ends on its own after a pause or
     * stop; syncPlaybackState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio110935.this.audioService != null) {
                if (Radio110935.this.seekBar != null) {
                    int position = Radio110935.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00; any other position is turned into label
                    // text by TimeFormatter.
                    if (position != -1) {
                        Radio110935.this.seekBar.setProgress(position);
                        Radio110935.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio110935.this.seekBar.setProgress(position);
                        Radio110935.this.setCurrentTime("0:00");
                    }

                    if (Radio110935.this.audioService.isPlaying()) {
                        Radio110935.this.seekBar.postDelayed(Radio110935.this.progressRunnable, 1000L);
                    }
                } else {
                    int position = Radio110935.this.audioService.getPosition();
                    if (position != -1) {
                        Radio110935.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio110935.this.setCurrentTime("0:00");
                    }

                    if (Radio110935.this.audioService.isPlaying()) {
                        Radio110935.this.currentTimeView.postDelayed(Radio110935.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * -1 marks "unset" in defaultColor, lastRotation, autoPlayTrack and both pending-request
     * fields. The other assignments set the feature switches and the starting binding flags.
     */
    public Radio110935() {
        this.defaultColor = -1;
        this.mediaMode = PlayerType.STREAM;
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.toast = null;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Builds the share text for one item. It is the title with any non-empty artist, album and
     * year in parentheses, followed by a space and the uri when item.hasLink(). An item without a
     * title uses its uri, and a null item uses an empty string. The result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String artist;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            String part;
            String description;
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                String album = item.album;
                year = item.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }

                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }

                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }

                // Example: title "Song", artist "Band", empty album and year "1999". The artist
                // branch gives "Song (Band", the year adds ", 1999", and the closing parenthesis
                // makes "Song (Band, 1999)". With no artist, album or year, the title stays as it
                // is.
                if (hasArtist || hasAlbum || hasYear) {
                    part = title + " (";
                    if (hasArtist) {
                        description = part + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = part + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description = part + year;
                        } else {
                            description = part;
                        }
                    }

                    title = description + ")";
                }

                description = title;
                // The link follows the title after one space; the length check only avoids a
                // leading space.
                if (item.hasLink()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }

                    description = prefix + item.uri;
                }
            } else {
                // An untitled item uses its uri when that is non-empty, and the empty text
                // otherwise.
                part = item.uri;
                description = text;
                if (part != null) {
                    description = text;
                    if (part.length() > 0) {
                        description = item.uri;
                    }
                }
            }

            text = description;
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of the sound-setting chain once WRITE_SETTINGS is available. The action and row
     * are stored first so each later callback can use them. If storage permission is already
     * granted (0 is PERMISSION_GRANTED), setAsRingtone runs at once. Otherwise the request, made
     * directly or after a rationale dialog, ends in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the user confirms first. OK issues
            // the request with pendingRequestCode as its request code, so the answer maps back to
            // the same action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110935.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110935.this.pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending action so that a row
                            // chosen earlier is not set later.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio110935.this.pendingRequestCode = -1;
                                Radio110935.this.pendingRequestTrack = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110935.this.pendingRequestCode = -1;
                        Radio110935.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }

            // The request code is the menu action (1 to 3), which onRequestPermissionsResult
            // translates. The pending fields stay set until that result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
        } else {
            // Menu action 3 (alarm) maps to sound type 4, while 1 and 2 pass through unchanged;
            // these are the three types getSoundTypeName accepts. Other values do nothing.
            switch (soundType) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // Cleared after an immediate run, just as after a permission result.
            this.pendingRequestCode = -1;
            this.pendingRequestTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilisecs in
     * the MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls back to
     * expandPlaylist. Callers pass 86400000 ms (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilisecs) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110935.PlaylistManager.action.LOAD", null, this, Radio110935_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110935_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
        this.startService(intent);
    }

    /**
     * Last step of a track-info lookup. It clears the task state at once, then posts the dialog
     * switch to the handler. There the progress dialog is removed, the info fields are filled and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110935.this.removeDialog(3);
                    String title;
                    String shoutcast;
                    // A null or empty StreamInfo gives only the item title and no stream section,
                    // which onPrepareDialog then hides.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio110935.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // The stream's song title goes below the item title after a blank line,
                        // made from two line separators.
                        String lineSep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            title = item.title;
                            title = title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        Radio110935.this.trackInfoTitle = title;
                        // Stream section, one value per line: status (online when status is
                        // non-zero), current and unique listeners, peak, maximum and bitrate, each
                        // formatted through its string resource.
                        shoutcast = Radio110935.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio110935.this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSep + Radio110935.this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + lineSep + Radio110935.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + lineSep + Radio110935.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    }

                    Radio110935.this.trackInfoShoutcast = shoutcast;
                    // Stream lookups give no artist, album or year. Emptying these fields makes
                    // onPrepareDialog hide those sections instead of showing values left from an
                    // earlier track.
                    Radio110935.this.trackInfoArtist = "";
                    Radio110935.this.trackInfoAlbum = "";
                    Radio110935.this.trackInfoYear = "";
                    Radio110935.this.trackInfoDescription = item.description;
                    Radio110935.this.trackInfoScrollY = 0;
                    Radio110935.this.showingTrackInfo = true;
                    Radio110935.this.showDialog(2);
                    Radio110935.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, which may be the
     * same object. It then stores the enum name under PLAYLIST_MODE with commit, which writes
     * synchronously. A null or empty message skips the toast, so the options menu can change the
     * mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Follows the same pattern as setPlaylistMode for the repeat mode. The service gets it through
     * setRepeatMode, the activity's playlist gets it directly, and the name is committed under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * OK and Cancel share one listener, so that listener has to switch on the button code. The
     * cancel listener covers dismissal by back or by touching outside, which sends no button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The play button is hidden with GONE while the pause button shows, and the other way round,
     * so the two share one slot. forcePlaying counts only while the service holds this activity's
     * playlist. Example: forcePlaying true with the service on another list still shows play.
     */
    private void updateControls(boolean forcePlaying) {
        boolean isPlaying = forcePlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, resolved by the
     * service, exists on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0 && new File(this.cacheService.getItemPath(filePath)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. The live-stream branch of dialog 3
     * uses it to decide whether to query the stream.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to grant WRITE_SETTINGS first. OK opens the system screen for this package
     * with request code 50. onActivityResult then checks canWriteSettings and, when it is granted,
     * continues with ensureStoragePermission using the stored action and row.
     */
    private void requestSettingsPermission(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingRequestTrack = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        Radio110935.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio110935.this.pendingRequestCode = -1;
                        Radio110935.this.pendingRequestTrack = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio110935.this.pendingRequestCode = -1;
                Radio110935.this.pendingRequestTrack = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track position
    private void syncServicePlaylist(Playlist playlist) {
        // Needs both the service and the new list; without either, nothing changes.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is another instance than the new one, the
                // current track is carried over to the new one. A service playlist that is not
                // even the same list as the new one is left alone, and the method returns without
                // replacing it.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service list's current index is kept when it points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item, then by uri. Example: the playing station moved from
                    // index 4 to index 2 after a reload, so indexOf finds 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When the index is -1 or out of range, the new list keeps its own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when both references are the same list.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            // The service receives the new list here, also when it had none before.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The toast is made once with an empty text and then reused, so
     * each new message replaces the last.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means no colour was given. The foreground colour for the toolbar theme then becomes the
     * tint, and themeColor stays as before when the theme has no toolbar_theme attribute. The
     * accent is derived from the theme's secondary colour, or equals the tint without the
     * attribute. Only themeColor is applied: to the play, pause and stop icons, where SRC_IN keeps
     * their shape, and to the title and time texts.
     */
    private void applyToolbarColor(int primaryColor) {
        int themeResId;
        if (primaryColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeResId));
                this.themeColor = primaryColor;
            }
        } else {
            this.themeColor = primaryColor;
        }

        this.accentColor = this.themeColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeResId), this.themeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, a valid row
     * and an item. It then refuses live streams, and ringtones on a device without telephony. Each
     * refusal is a long toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the sound type (1, 2 or 4).
     */
    private void setAsRingtone(int position, int soundType) {
        AudioItem item = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Marks the row as current, then needs both an adapter and the service. Without an adapter
     * (before refreshPlaylistView has run) or without a service, the index changes but nothing
     * plays. Otherwise the service gets this playlist and a PLAY intent with the row index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Clearing the cached title view makes the next syncPlaybackState reload the
                // now-playing text. If the connection is not up yet, the same intent is used to
                // bind, and onServiceConnected then does the sync.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.serviceConnection, 1);
                } else {
                    this.syncPlaybackState();
                }
            }

        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Accepts only sound types 1, 2 and 4, the values setAsRingtone receives; anything else throws
     * IllegalArgumentException. Menu action 3 therefore has to be mapped to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resource;
        switch (soundType) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resource);
    }

    /**
     * Builds "radio_event" by lowercasing the activity type word.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks for a rebuild of the playlist from the resource arrays. The template playlist, with
     * path, load mode, current shuffle mode and repeat OFF, goes through the manager's static
     * setLastPlaylist slot rather than the intent. The intent carries only the array resource ids
     * and the file name. The manager is asked to save after expanding, the result arrives as
     * PLAYLIST_EXPANDED, and the refresh action shows progress in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110935.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110935_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio110935/radio_playlist_481928_504518_110935";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio110935_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110935_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110935_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110935_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110935_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110935_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshVisibility();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist. It then
     * scrolls to the row that saveListPosition stored in this activity's own preferences, or row
     * 0. Autoplay runs here only when the service is already bound; before that,
     * onServiceConnected handles it.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110935);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Autoplay starts only if the service is stopped, or is paused on a
                    // different playlist. A paused session of this same playlist is left for the
                    // user to resume. autoPlayTrack is cleared even when no playback was started.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without an autoplay request nothing else happens, and shouldAutoPlay is
                    // already false.
                    if (!this.shouldAutoPlay) {
                        return;
                    }

                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Reached after either branch, so a request is used up even when the service state
                // blocked playback.
                this.shouldAutoPlay = false;
            }
        }

    }

    /**
     * Shared settings file for the audio screens, opened with MODE_PRIVATE. It holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources in order: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION). When
     * a playlist exists it also stores the playback state name and the current index. commit
     * writes synchronously, so the values are on disk before the pause or refresh continues.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only while the service holds a playlist that matches this activity's. Most playback UI
     * updates depend on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23, WRITE_SETTINGS needs the user's grant, checked with Settings.System.canWrite;
     * earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE counts as no telephony; a missing manager counts
     * as telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view right away when the menu exists. Otherwise
     * startProgressWhenReady is set, and onCreateOptionsMenu repeats the call.
     */
    private void updateRefreshVisibility() {
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            startLater = false;
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a later menu rebuild does
     * not expand it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service, but only while it holds this activity's playlist.
     * For an active service the title is reloaded only when the cached title view was reset, and
     * the progress chain is restarted; calling removeCallbacks before postDelayed keeps a single
     * chain. An inactive service shows 0:00.
     */
    private void syncPlaybackState() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setCurrentTime(time);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save to
     * the playlist file; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110935.PlaylistManager.action.SAVE", null, this, Radio110935_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110935_playlist.json");
        Radio110935_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio110935.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row;
     * onContextItemSelected reads both back. Sound entries follow the feature switches, and
     * ringtones also need telephony. The download, cancel and delete entries appear only for
     * downloadable items that are not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio110935_activity_title);
    }

    /**
     * Type word for analytics; getEventName lowercases the same word.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. The grant is read from
     * canWriteSettings, not from resultCode. When it is granted and both pending values are set,
     * the chain continues to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback controls and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service and are sent as service intents, so clicks made before the connection
     * is up are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts from its current row, or from row
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio110935.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist
                    // it starts from OFF, so the first click sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    }
                }

            }
        }
    }

    /**
     * The menu item id is the row and the group id is the action, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Each known
     * group returns true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            String description;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. WRITE_SETTINGS is
                // checked first and asked for if missing; either path continues to the storage
                // permission and finally to setAsRingtone.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, position);
                        } else {
                            this.requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, position);
                        } else {
                            this.requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, position);
                        } else {
                            this.requestSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share sends a plain-text ACTION_SEND with the item's description, falling back
                // to the app-name text.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                description = this.describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.defaultColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info remembers the item and shows the progress dialog; onPrepareDialog for
                // that dialog starts the lookup for this item.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play wraps the service PLAY intent, with row, player type, playlist
                // id, manager prefix and title, in a PendingIntent. It also adds a second
                // PendingIntent that loads the playlist file. A bound cache gets the PendingIntent
                // directly; otherwise an AudioCache DOWNLOAD intent carries it with autoplay on.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int playRequestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                description = audioItem.title;
                                Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110935_PlaylistManager.getActionPrefix());
                                if (description != null && !description.isEmpty()) {
                                    playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", description);
                                }

                                Intent loadIntent = Radio110935_PlaylistManager.createLoadIntent(this, "Radio110935_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes, so it is not matched to an earlier
                                // PendingIntent with an equal intent.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    Intent downloadIntent;
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    Radio110935.getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: a bound cache queues the item; otherwise the DOWNLOAD intent sets
                // autoplay to false and carries no play PendingIntent.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    this.playTrack(position);
                    Radio110935.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only while the service plays this playlist and the row is
                // valid. The service is told not to autoplay before the intent is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restart from the beginning. When the service plays this list, its position is
                // reset and, with a bound cache, the row's saved progress is set to 0; otherwise
                // only the cached progress is reset. The list is redrawn only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, either directly through the bound cache or
                // with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the views, restores state and starts getting the playlist. The order matters: views
     * are found before the restore touches the title, and the autoplay flags are set before the
     * playlist code below may call refreshPlaylistView, which reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = null;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio110935_activity_title);
        // The control bar comes from a ViewStub; NO_ID as the inflated id keeps the id from the
        // radio_controls layout. A failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to its content do not change its own
        // size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; later calls find the colour already set.
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getAccentColor(this);
        }

        boolean wasShowingDetail = false;
        // Restores the track-info dialog fields, the title text and the refresh flags. A restored
        // trackInfoItem means a lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                wasShowingDetail = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh creation. After recreation the same
            // intent is still attached and would otherwise start the track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is requested only for a fresh launch that was not opened from a
        // notification.
        if (savedInstanceState != null || fromNotification) {
            this.shouldAutoPlay = false;
        } else {
            this.shouldAutoPlay = true;
        }

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the list is built at once from the resource arrays and shown. When the manager
        // is busy, its result will arrive as a broadcast. The flags are then recomputed only on a
        // fresh creation, and an expansion in progress shows the refresh progress.
        if (!Radio110935_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110935_track_types, R.array.Radio110935_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is one day (86400000 ms) normally, and 0 when the track-info dialog or
                // its lookup is being restored.
                long maxAgeMilisecs = !this.showingTrackInfo && !wasShowingDetail ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMilisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio110935/radio_playlist_481928_504518_110935";
                builder = builder.withResources(this, R.array.Radio110935_track_files, R.array.Radio110935_track_titles, R.array.Radio110935_track_descriptions, R.array.Radio110935_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110935_track_types, R.array.Radio110935_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio110935_PlaylistManager.isExpanding(this)) {
                this.updateRefreshVisibility();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Initial tint from the theme, applied before any toolbar swatch arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown during a
     * lookup. Each is created once and reused until removeDialog discards it, and onPrepareDialog
     * runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way stops onPrepareDialog from filling it and
                        // onSaveInstanceState from saving its scroll.
                        Radio110935.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110935.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                trackInfoProgressDialog.setMessage(this.getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption and removes
                // the dialog; with no task running, cancel only dismisses it.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio110935.this.trackInfoTask != null) {
                            Radio110935.this.trackInfoTask.cancel(true);
                            Radio110935.this.trackInfoTask = null;
                            Radio110935.this.trackInfoItem = null;
                            Radio110935.this.removeDialog(3);
                        }

                    }
                });
                dialog = trackInfoProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is kept as a toolbar action with a share icon, or removed when shareMenuEnabled is
     * false. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshVisibility();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup and drops the item and service references before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Cases that leave handled false also go to the superclass,
     * including both shuffle items after they change the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Radio110935.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // With an active service, the share text is the now-playing text (unless it is empty
            // or the no_track string), plus the current item's uri when it has a link. Otherwise
            // it is the description of the playlist's current row. Example: now-playing "Song"
            // with a link item gives the listening_to text for "Song", a space, then the uri.
            // Empty text falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        String separator = " ";
                        if (shareText.length() > 0) {
                            shareText = shareText + separator;
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.defaultColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position on each pause so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream and description has a heading, a divider
     * and a text view. These are shown with the value when it is non-empty and hidden with GONE
     * otherwise. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll is posted so it runs after the dialog lays out the new
                        // text; ScrollView limits scrollTo to the content height it has at that
                        // moment.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio110935.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio110935$15(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Shared by asset and remote lookups. It clears the task state, closes the
                    // progress dialog and opens dialog 2 with the item's title and the file's tags.
                    Radio110935$16 callback = new Radio110935$16(this, item);
                    // The asset path is the item uri under the playlist folder when one is set.
                    // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio110935.this.removeDialog(3);
                                        Radio110935.this.trackInfoTitle = item.title;
                                        Radio110935.this.trackInfoAlbum = "";
                                        Radio110935.this.trackInfoArtist = "";
                                        Radio110935.this.trackInfoYear = "";
                                        Radio110935.this.trackInfoShoutcast = "";
                                        Radio110935.this.trackInfoDescription = item.description;
                                        Radio110935.this.trackInfoScrollY = 0;
                                        Radio110935.this.showingTrackInfo = true;
                                        Radio110935.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio110935.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from ensureStoragePermission. A first grant result of 0
     * (PERMISSION_GRANTED) runs setAsRingtone, with menu action 3 mapped to sound type 4. The
     * pending values are cleared afterwards in every case, including denied and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * For an expandable playlist, coming back from the stopped state re-reads the manager's
     * status. EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Set while the activity is being kept for a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when present, since its presence on restore signals a lookup
     * in progress. The description scroll is read from the live dialog only while it is shown;
     * otherwise no offset is saved and the restore defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback and cache services and registers the three local receivers, each only
     * if that is not already done; onStop undoes all of it. mediaMode is refreshed from
     * PodcastPreferences on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.mediaMode = PodcastPreferences.getPlayerType(this);
        // bindService hands the START intent, with its PLAYER_TYPE extra, to the service's onBind
        // rather than onStartCommand. serviceBinding is set first, so another onStart before the
        // connection arrives does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            Intent startIntent;
            this.serviceBinding = true;
            startIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process. This receiver
        // takes state, now-playing text, position, track and error updates.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Uses the audioService reference left from an earlier connection, if any, since onStop
        // does not clear it. On the first start it does nothing until the connection arrives.
        this.syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. The cached title and seek
     * bar views are dropped, the blinker and progress chain are stopped with the time left
     * visible, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio110935_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        this.hideRefreshAction();
    }

    /**
     * A primary colour of -1 leaves the control bar background alone. The accent colour goes to
     * applyToolbarColor, where -1 again means the tint is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout for the screen; onCreate looks up the recycler, the music_controls stub and the
        // ad container in it.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Brings the playlist's cache entries in line with the files on disk and with the service's
     * playback, off the main thread, and redraws the list when anything changed. The result is a
     * Boolean that is true when at least one entry was updated. The activity field must be set
     * before execute, and the loop checks isCancelled for each row, so the cancel in onStop ends
     * it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio110935 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                boolean isOnline = NetworkState.isConnected();
                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    // playingList tells whether the service plays this playlist. When it does not,
                    // AudioItem.empty() is compared instead, and each use of sameTrack is paired
                    // with playingList.
                    boolean playingList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (playingList) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned item stays downloaded only while the storage is available and its
                                // file is present; otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When online, a QUEUED item that is downloadable and not live is
                                // queued again. PLAYING or STREAMING on any row other than the
                                // service's current one is reset to STOPPED. Example: row 3 still
                                // marked STREAMING while the service plays row 5 becomes STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !sameTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is left unchanged.
                            if (playingList && sameTrack) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(url, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(result);
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the activity's, with
     * repeat set to OFF. The shuffle mode is read before the swap, so the new list keeps the
     * shuffle of the list it replaces.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap: the service counts as being on this list when it has no
                // playlist, or one that matches the old list. Only then is the new instance handed
                // to it below.
                boolean playingSame = Radio110935.this.audioService != null && (Radio110935.this.audioService.getPlaylist() == null || Radio110935.this.audioService.getPlaylist().matches(Radio110935.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110935.this.getPlaylistMode();
                Playlist loaded = Radio110935_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Radio110935.this.playlist = loaded;
                    Radio110935.this.playlist.repeatMode = repeatMode;
                    Radio110935.this.playlist.shuffleMode = shuffleMode;
                    // After syncServicePlaylist and the redraw, the loaded list is saved again and
                    // the controls are resynced. The time starts blinking when the service is
                    // paused on this list.
                    Radio110935.this.syncServicePlaylist(Radio110935.this.playlist);
                    Radio110935.this.refreshPlaylistView();
                    Radio110935.this.savePlaylist();
                    if (playingSame) {
                        Radio110935.this.audioService.setPlaylist(Radio110935.this.playlist);
                        Radio110935.this.audioService.playerType = 3;
                    }
                    Radio110935.this.syncPlaybackState();
                    if (Radio110935.this.audioService != null && Radio110935.this.isPlayingPlaylist() && Radio110935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio110935.this.blinker != null) {
                        Radio110935.this.blinker.start();
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                Radio110935.this.expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, but without the save, since the expand request already
                // asked the manager to save. The refresh progress is hidden even when no playlist
                // came back.
                boolean playingList = Radio110935.this.audioService != null && (Radio110935.this.audioService.getPlaylist() == null || Radio110935.this.audioService.getPlaylist().matches(Radio110935.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110935.this.getPlaylistMode();
                Playlist loaded = Radio110935_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Radio110935.this.playlist = loaded;
                    Radio110935.this.playlist.repeatMode = repeatMode;
                    Radio110935.this.playlist.shuffleMode = shuffleMode;
                    Radio110935.this.syncServicePlaylist(Radio110935.this.playlist);
                    Radio110935.this.refreshPlaylistView();
                    if (playingList) {
                        Radio110935.this.audioService.setPlaylist(Radio110935.this.playlist);
                        Radio110935.this.audioService.playerType = 3;
                    }
                }
                Radio110935.this.hideRefreshAction();
            } else if ("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // outside the enum. Only ERROR_EXPANDING needs the refresh progress hidden.
                String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110935.this.hideRefreshAction();
                            break;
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
     * Receives the playback service's broadcasts and ignores each one while the service is not
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio110935.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                // Playing and Preparing show the pause button and stop the blinker. Paused shows
                // play and starts the blinker. Stopped resets the seek bar and time to zero, shows
                // play, and clears the title unless it already reads no_track. The list is redrawn
                // after each state change so the rows can update.
                String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        Radio110935.this.syncPlaybackState();
                        Radio110935.this.updateControls(true);
                        if (Radio110935.this.blinker != null && Radio110935.this.currentTimeView != null) {
                            Radio110935.this.blinker.stop();
                            Radio110935.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case Paused:
                        Radio110935.this.updateControls(false);
                        if (Radio110935.this.blinker != null) {
                            Radio110935.this.blinker.start();
                            break;
                        }
                        break;
                    case Stopped:
                        if (Radio110935.this.seekBar == null) {
                            Radio110935.this.seekBar = (SeekBar) Radio110935.this.findViewById(R.id.seekbar);
                        }
                        if (Radio110935.this.seekBar != null) {
                            Radio110935.this.seekBar.setProgress(0);
                        }
                        Radio110935.this.setCurrentTime("0:00");
                        Radio110935.this.updateControls(false);
                        if (Radio110935.this.blinker != null && Radio110935.this.currentTimeView != null) {
                            Radio110935.this.blinker.stop();
                            Radio110935.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio110935.this.statusText != null && !Radio110935.this.statusText.equals(Radio110935.this.getString(R.string.no_track))) {
                            Radio110935.this.setTrackTitle("");
                            break;
                        }
                        break;
                    case Preparing:
                        if (Radio110935.this.audioService != null) {
                            Radio110935.this.setTrackTitle(Radio110935.this.audioService.getNowPlayingText());
                        }
                        Radio110935.this.updateControls(true);
                        if (Radio110935.this.blinker != null && Radio110935.this.currentTimeView != null) {
                            Radio110935.this.blinker.stop();
                            Radio110935.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio110935.this.seekBar != null) {
                            Radio110935.this.seekBar.setProgress(0);
                        }
                        Radio110935.this.setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = Radio110935.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio110935.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, and the time label is updated even
                    // without a seek bar.
                    position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110935.this.seekBar.setProgress(position);
                    Radio110935.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110935.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. Non-empty text that arrives while the
                // service is stopped blanks the title unless it currently reads no_track. Example:
                // stopped with the title "Song", a new "Song" text gives an empty title.
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio110935.this.getString(R.string.no_track);
                } else {
                    if (Radio110935.this.audioService != null && Radio110935.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio110935.this.statusText != null && !Radio110935.this.statusText.equals(Radio110935.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Radio110935.this.setTrackTitle(text);
            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio110935.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
