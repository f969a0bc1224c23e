/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * onCreate either builds the playlist at once from resource arrays or asks the playlist manager
 * service to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into the activity's playlist. onStart binds both services and
 * registers three local receivers, and onStop saves, cancels, unbinds and unregisters them again.
 * When the player connects, its playlist and the activity's are reconciled and any pending
 * auto-play starts, while AudioServiceReceiver keeps the controls in step only while the player is
 * on this list. Once the cache service connects, CacheSyncTask checks cache entries against files
 * on disk and against live playback, and the context menu routes track info, sharing, sound
 * assignment and download actions by menu group id.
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

public class Radio110946 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the disk and
     * with the player. The creator must set activity before execute(), because doInBackground
     * reads activity.playlist, audioCacheService and audioService straight from the activity. The
     * pass yields Boolean.TRUE when any entry was rewritten, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by the cache connection callback right after construction and
         * before execute().
         */
        Radio110946 activity;

        /**
         * Returns whether any cache entry or status was changed, boxed as a Boolean for
         * onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] objectParams) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Reconciliation needs both a playlist and a bound cache service; otherwise the result
            // stays false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                AudioItem currentItem;
                int trackCount;
                // Read once per pass, so a network change during the loop cannot split the queued
                // items between two answers.
                boolean backgroundDownloadsAllowed = NetworkState.isDownloadAllowed();
                boolean isPlaylistActive;
                // With the player bound the pass also compares items to what is playing; the else
                // branch further down does only the file checks.
                if (this.activity.audioService != null) {
                    // The player counts as playing this list only when its playlist matches the
                    // activity's; later status stamping depends on this flag.
                    isPlaylistActive = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (isPlaylistActive) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // Every use of isCurrent below is combined with isPlaylistActive, so the
                        // empty item only keeps the comparison defined when the player is on
                        // another list.
                        currentItem = AudioItem.empty();
                    }
                    trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each item so that cancel(true) from onStop ends the pass
                        // after at most one more item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Items with no cache entry skip the file checks but can still be
                            // stamped with the player's state further down.
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                // A downloaded flag whose file is gone is cleared. Example: an
                                // entry with downloaded set and fileName "a.mp3" but no file at
                                // getItemPath("a.mp3") becomes not downloaded and marks the pass
                                // as changed.
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    // An entry with a null or empty file name counts as missing,
                                    // so getItemPath is never asked for a nameless path.
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the entry fetched at the top of this item, before any
                                // of the status writes that follow.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the downloader only while
                                // background downloads are allowed and only for downloadable
                                // tracks that are not live streams.
                                if (backgroundDownloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistActive || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the active list takes the player's live state:
                            // streaming or playing while it plays, paused while paused; a stopped
                            // player leaves the entry as it is.
                            if (isPlaylistActive && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file checks run, and playback
                    // statuses are left untouched.
                    trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                boolean fileExists;
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is redrawn only for a pass that changed something
         * and was not cancelled, so a task stopped in onStop does not touch the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is handed over
     * through the manager's static holder, not in the intent, and becomes the activity's list with
     * repeat off and the current shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist field is replaced: the player is pointed at the new list
            // only if it had no list or was playing the old one.
            boolean playMatchingItem = false;
            if ("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio110946.this.audioService != null && (Radio110946.this.audioService.getPlaylist() == null || Radio110946.this.audioService.getPlaylist().matches(Radio110946.this.playlist))) {
                    playMatchingItem = true;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist here, so its shuffle mode carries
                // over; with no old list the player's mode or SEQUENTIAL is used.
                Playlist.ShuffleMode defaultShuffleMode = Radio110946.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio110946_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio110946.this.playlist = loadedPlaylist;
                    Radio110946.this.playlist.repeatMode = defaultRepeatMode;
                    Radio110946.this.playlist.shuffleMode = defaultShuffleMode;
                    // The player's current position is carried into the new list before the
                    // adapter is rebuilt, so the first draw already marks the right row.
                    Radio110946.this.syncServicePlaylist(Radio110946.this.playlist);
                    Radio110946.this.setupTrackList();
                    // A freshly loaded list is written back; the expanded branch below skips this
                    // because the expand request already asks the manager to save.
                    Radio110946.this.savePlaylist();
                    if (playMatchingItem) {
                        Radio110946.this.audioService.setPlaylist(Radio110946.this.playlist);
                        Radio110946.this.audioService.playerType = 3;
                    }
                    Radio110946.this.updatePlaybackUi();
                    // A paused track of this list restarts the blinking time label, which
                    // updatePlaybackUi does not do itself.
                    if (Radio110946.this.audioService != null && Radio110946.this.isPlayingPlaylist() && Radio110946.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio110946.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the list is expanded from the resource
                // arrays instead.
                Radio110946.this.expandPlaylist();
                return;
            }
            if ("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio110946.this.audioService != null && (Radio110946.this.audioService.getPlaylist() == null || Radio110946.this.audioService.getPlaylist().matches(Radio110946.this.playlist))) {
                    playMatchingItem = true;
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = Radio110946.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio110946_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Radio110946.this.playlist = expandedPlaylist;
                    Radio110946.this.playlist.repeatMode = defaultRepeatMode;
                    Radio110946.this.playlist.shuffleMode = defaultShuffleMode;
                    Radio110946.this.syncServicePlaylist(Radio110946.this.playlist);
                    Radio110946.this.setupTrackList();
                    if (playMatchingItem) {
                        Radio110946.this.audioService.setPlaylist(Radio110946.this.playlist);
                        Radio110946.this.audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when no expanded playlist was delivered.
                Radio110946.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED needs no handling.
            // PlaylistStatus.valueOf throws on a name it does not know, and of the error statuses
            // only ERROR_EXPANDING has a visible effect, stopping the spinner.
            if (!"com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110946.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts in the controls. Every action is dropped while the player is on a
     * different playlist, so playback started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio110946.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or names no known
                // state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its text, switch to the pause button, stop any
                    // blinking and zero the progress display.
                    case Preparing:
                        if (Radio110946.this.audioService != null) {
                            Radio110946.this.setTrackTitle(Radio110946.this.audioService.getNowPlayingText());
                        }
                        Radio110946.this.updatePlayPauseButtons(true);
                        Radio110946.this.stopBlinking();
                        if (Radio110946.this.seekBar != null) {
                            Radio110946.this.seekBar.setProgress(0);
                        }
                        Radio110946.this.setCurrentTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no-track string, so
                    // that placeholder stays visible.
                    case Stopped:
                        Radio110946.this.resetProgress();
                        Radio110946.this.updatePlayPauseButtons(false);
                        Radio110946.this.stopBlinking();
                        if (Radio110946.this.statusText != null && !Radio110946.this.statusText.equals(Radio110946.this.getString(R.string.no_track))) {
                            Radio110946.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio110946.this.updatePlaybackUi();
                        Radio110946.this.updatePlayPauseButtons(true);
                        Radio110946.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time until
                    // playback resumes or stops.
                    case Paused:
                        Radio110946.this.updatePlayPauseButtons(false);
                        Radio110946.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows so their status markers follow the player.
                RecyclerView.Adapter adapter = Radio110946.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to both seek bar and label; without a seek bar only the label
                // changes.
                if (Radio110946.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110946.this.seekBar.setProgress(position);
                    Radio110946.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                Radio110946.this.setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
                // player is stopped and the label holds anything other than the placeholder, so a
                // stopped player does not show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio110946.this.getString(R.string.no_track);
                } else if (Radio110946.this.audioService != null && Radio110946.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio110946.this.statusText != null && !Radio110946.this.statusText.equals(Radio110946.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio110946.this.setTrackTitle(nowPlayingText);
            } else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio110946.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabled;
    /**
     * One instance shared by all activities of this class; isParentReachable asks it about the
     * parent screen.
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker;
    private LocalBroadcastManager broadcastManager;
    private CacheServiceHolder cacheProgressTask;
    /**
     * Created anew each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view does not exist yet; saved
     * across recreation and compared with the no-track string by the receivers.
     */
    private String statusText;
    /**
     * Item whose details are being fetched for the progress dialog. Non-null while a lookup runs;
     * it is saved in the instance state so a recreated activity shows the info dialog path again.
     */
    AudioItem selectedItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    /**
     * Live stream whose info lookup last failed; isNewUrl compares against it so the same failing
     * stream is not queried again right away. Saved across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * The trackInfo fields hold the text of the info dialog; they are filled before showDialog(2),
     * read by onPrepareDialog and saved so the dialog can be redrawn after recreation.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; both its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Set when a bind has been asked for but not answered yet, so onStart and playTrackAt do not
     * bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Which sound and share entries the track context menu offers; onContextItemSelected checks
     * the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from the notification. Track 0 then starts
     * once both playlist and player are ready, whichever arrives second, and the flag is cleared
     * after the first attempt.
     */
    private boolean shouldAutoPlay;
    /**
     * -1 means not yet chosen; onCreate replaces it with the app's accent colour.
     */
    int themeColor = -1;
    /**
     * Sound request waiting on a permission answer: type 1 ringtone, 2 notification, 3 alarm, and
     * the track index; both are -1 when nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Records that a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for all messages, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Colours for control icons and text, replaced by applyThemeColor once the toolbar theme is
     * known.
     */
    private int textColor = -536870913;
    private int activeColor = -536870913;
    private BlinkTimer blinker;
    /**
     * Which visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Built in the constructor on the main thread, so runnables posted from lookup callbacks may
     * touch views.
     */
    private final Handler handler;
    private AudioService audioService;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, else -1; whichever of
     * setupTrackList or the player connection first sees both playlist and player uses it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service, reconciles its playlist with the activity's and starts any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio110946.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio110946.this.serviceBound = true;
            Radio110946.this.updatePlaybackUi();
            if (Radio110946.this.audioService != null && Radio110946.this.isPlayingPlaylist() && Radio110946.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio110946.this.startBlinking();
            }
            // An empty player list receives the activity's list. A matching one replaces the
            // activity's copy, so both share one object and the adapter draws the player's current
            // index.
            if (Radio110946.this.playlist != null && Radio110946.this.audioService != null) {
                Playlist servicePlaylist = Radio110946.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio110946.this.audioService.setPlaylist(Radio110946.this.playlist);
                    Radio110946.this.audioService.playerType = 3;
                    Radio110946.this.audioService.setAutoPlay(false);
                } else if (Radio110946.this.playlist.matches(servicePlaylist)) {
                    Radio110946.this.playlist = servicePlaylist;
                    Radio110946.this.audioService.playerType = 3;
                    Radio110946.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio110946.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may start only on an idle player: stopped, or paused on another
                // playlist. A paused track of this list is not restarted here.
                boolean canAutoPlay = Radio110946.this.audioService.isStopped() || (Radio110946.this.audioService.isPaused() && !Radio110946.this.isPlayingPlaylist());
                // An explicit index wins over plain auto-play, and both requests are cleared even
                // when playback was not allowed, so each is tried once.
                if (Radio110946.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio110946.this.playTrackAt(Radio110946.this.autoPlayTrack);
                    }
                    Radio110946.this.autoPlayTrack = -1;
                    Radio110946.this.shouldAutoPlay = false;
                } else if (Radio110946.this.shouldAutoPlay) {
                    if (canAutoPlay) {
                        Radio110946.this.playTrackAt(0);
                    }
                    Radio110946.this.shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio110946.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service; the cache is selected and loaded before the sync task starts,
     * since the task reads its entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio110946.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio110946.this.cacheBound = true;
            Radio110946.this.audioCacheService.selectCache("audio_cache.dat");
            Radio110946.this.audioCacheService.loadCache("Radio110946_cache.dat");
            // A fresh task per connection; the reference is overwritten and later cancelled in
            // onStop.
            Radio110946.this.cacheTask = new CacheSyncTask();
            Radio110946.this.cacheTask.activity = Radio110946.this;
            Radio110946.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio110946.this.cacheBound = false;
            // The holder is dropped with the connection so nothing keeps using a lost service.
            Radio110946.this.cacheProgressTask = null;
        }
    };
    private Runnable positionUpdater;

    static {
        // Runs once per class load, before any instance exists.
        reachabilityChecker = new AndromoActivity.NavigationHelper();
        enabled = true;
    }

    /**
     * Builds the two timer runnables; they reach views through the activity's fields when they
     * run, not at construction.
     */
    public Radio110946() {
        this.handler = new Handler();
        // Toggles the elapsed time view while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips visibility, so the label shows on every second tick while the
                // blinker runs.
                if (Radio110946.this.currentTimeView != null) {
                    if (Radio110946.this.blinkVisible) {
                        Radio110946.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio110946.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio110946.this.blinkVisible = !Radio110946.this.blinkVisible;
                }
            }
        });
        // Polls the player once a second while it plays and posts itself again; when the player
        // stops, the chain ends on its own.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio110946.this.audioService != null) {
                    if (Radio110946.this.seekBar != null) {
                        int position = Radio110946.this.audioService.getPosition();
                        // -1 means the position is unknown; the label then shows 0:00 and the seek
                        // bar receives -1, which ProgressBar clamps to zero.
                        if (position != -1) {
                            Radio110946.this.seekBar.setProgress(position);
                            Radio110946.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio110946.this.seekBar.setProgress(position);
                            Radio110946.this.setCurrentTimeText("0:00");
                        }
                        if (Radio110946.this.audioService.isPlaying()) {
                            // Rescheduled on whichever of seek bar or label exists, so the loop
                            // continues on the same view it reads from.
                            Radio110946.this.seekBar.postDelayed(Radio110946.this.positionUpdater, 1000L);
                        }
                    } else {
                        int position = Radio110946.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110946.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio110946.this.setCurrentTimeText("0:00");
                        }
                        if (Radio110946.this.audioService.isPlaying()) {
                            Radio110946.this.currentTimeView.postDelayed(Radio110946.this.positionUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Formats an item for sharing. Example: title "Song", album "LP", artist "Band", year "1999"
     * gives "Song (LP, Band, 1999)"; with only artist and year it is "Song (Band, 1999)". A linked
     * item appends a space and its uri. With no title the uri alone is used, and with neither the
     * message is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String statusMessage = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String album = nowPlaying.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = nowPlaying.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = nowPlaying.year;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays unbracketed.
                if (hasAlbum || hasArtist || hasYear) {
                    String meta = title + " (";
                    if (hasAlbum) {
                        meta = meta + album;
                        if (hasArtist) {
                            meta = meta + ", " + artist;
                        }
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasArtist) {
                        meta = meta + artist;
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasYear) {
                        meta = meta + year;
                    }
                    title = meta + ")";
                }
                if (nowPlaying.hasLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + nowPlaying.uri;
                }
                statusMessage = title;
            } else {
                String url = nowPlaying.uri;
                if (url != null && url.length() > 0) {
                    statusMessage = nowPlaying.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{statusMessage});
    }

    /**
     * Stores the type and track first so permission callbacks can find them. With storage access
     * already granted it acts at once and clears the pending pair; otherwise it asks, through a
     * rationale dialog when the system says one is due. The request code equals the type so
     * onRequestPermissionsResult can map it back.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        // Any answer other than PackageManager.PERMISSION_GRANTED means storage access is still
        // needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE: ask for the permission with
                            // the stored type as request code; the negative button and any other
                            // answer drop the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio110946.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110946.this.pendingRequestCode);
                                return;
                            case -2:
                                Radio110946.this.pendingRequestCode = -1;
                                Radio110946.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Radio110946.this.pendingRequestCode = -1;
                                Radio110946.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110946.this.pendingRequestCode = -1;
                        Radio110946.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types map to sound kinds 1, 2 and 4, the same values getSoundTypeName accepts; an
            // unknown type does nothing but still clears the pending pair.
            switch (type) {
                case 1:
                    setAudioAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAudioAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAudioAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to read the stored playlist file, passing expiresInterval as the maximum
     * age in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expiresInterval) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110946.PlaylistManager.action.LOAD", null, this, Radio110946_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110946_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInterval);
        startService(intent);
    }

    /**
     * Shows live stream details. Clearing infoTask and selectedItem first marks the lookup as
     * finished, and the dialog swap is posted to the main-thread handler since the lookup may call
     * back from elsewhere.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.selectedItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String detail;
                    Radio110946.this.removeDialog(3);
                    // With no stream details only the item's title and description are shown;
                    // otherwise the current song follows the title after a blank line, e.g. "Radio
                    // X" and "Tune" give "Radio X", a blank line, then "Tune", and the detail text
                    // lists status, listeners, peak, maximum and bitrate.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio110946.this.trackInfoTitle = track.title;
                        detail = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        Radio110946.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? track.title + nl + nl + streamInfo.getSongTitle() : track.title;
                        detail = new StringBuilder()
                                .append(Radio110946.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                                .append(Radio110946.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(nl)
                                .append(Radio110946.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(nl)
                                .append(Radio110946.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(nl)
                                .append(Radio110946.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    }
                    Radio110946.this.trackInfoShoutcast = detail;
                    Radio110946.this.trackInfoArtist = "";
                    Radio110946.this.trackInfoAlbum = "";
                    Radio110946.this.trackInfoYear = "";
                    Radio110946.this.trackInfoDescription = track.description;
                    Radio110946.this.trackInfoScrollY = 0;
                    Radio110946.this.showingTrackInfo = true;
                    Radio110946.this.showDialog(2);
                    Radio110946.this.isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back fires the cancel listener instead.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener rationaleOkListener, DialogInterface.OnCancelListener rationaleCancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, rationaleOkListener).setNegativeButton(android.R.string.cancel, rationaleOkListener).setOnCancelListener(rationaleCancelListener).create().show();
    }

    /**
     * Shows pause only when the flag is set and the player is on this list; otherwise play.
     * Buttons are looked up lazily because onStop does not keep them valid across the controls'
     * inflation.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThis = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as not new, so no lookup is started for it.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(this.lastFailedUrl);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the pending request if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Radio110946.this.startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:com.fenvanix.texasusa")), 50);
                        return;
                    case -2:
                        Radio110946.this.pendingRequestCode = -1;
                        Radio110946.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Radio110946.this.pendingRequestCode = -1;
                        Radio110946.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio110946.this.pendingRequestCode = -1;
                Radio110946.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are dropped. A single toast is created on first use and then only
     * retexted and shown again.
     */
    private void showToast(String message) {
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
     * Looks the label up lazily, since onStop does not clear it but the controls may not be
     * inflated when first needed.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * -1 asks for the toolbar theme's foreground colour; if the theme has no toolbar attribute,
     * textColor keeps its previous value. activeColor is then derived from the toolbar colour and
     * textColor, and the play, pause and stop icons and both labels are tinted.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
                this.textColor = newColor;
            }
        } else {
            this.textColor = newColor;
        }
        this.activeColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme), this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(this.textColor);
        }
        TextView playbackTime = (TextView) findViewById(R.id.time_current);
        if (playbackTime != null) {
            playbackTime.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for a ringtone a phone-capable device; each failure has its own toast. On success
     * SetRingtoneService gets the item, its folder and the sound kind.
     */
    private void setAudioAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedPlaylistItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedPlaylistItem = this.playlist.getItem(trackIndex);
                }
                if (selectedPlaylistItem != null) {
                    if (selectedPlaylistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", selectedPlaylistItem);
                        svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svc.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text before touching the view, so statusText is right even while the title view
     * is missing.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }
    }

    /**
     * Sets the index on the activity's list, then hands the whole list to the player and starts it
     * with TRACK_INDEX. An index the adapter cannot resolve starts nothing.
     */
    private void playTrackAt(int itemIndex) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Dropping the cached view makes updatePlaybackUi fetch the now-playing text from the
            // player again.
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                // Not yet bound: bind with the play intent, and the connection callback refreshes
                // the controls.
                this.serviceBindRequested = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts the sound kinds 1, 2 and 4 used by setAudioAsSound and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int type) {
        int titleId;
        switch (type) {
            case 1:
                titleId = R.string.ringtone;
                break;
            case 2:
                titleId = R.string.notification_sound;
                break;
            case 4:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Parks the expander's built playlist in the manager's static holder, then asks the manager to
     * fill it from the four resource arrays and save the result. The spinner starts now and stops
     * on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110946_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110946/radio_playlist_481928_504518_110946";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110946_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110946_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110946_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110946_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110946_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110946_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position saved by saveListIndex. With the player bound it then spends any pending auto-play
     * request.
     */
    private void setupTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio110946));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is private to this activity, apart from the shared file used for
            // shuffle and repeat.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // With no player yet the request stays pending for the connection callback.
            if (this.playlist != null && this.audioService != null) {
                boolean alreadyPlaying;
                // An explicit index wins; either request plays only on a stopped player or one
                // paused on another list, and both paths clear shouldAutoPlay.
                if (this.autoPlayTrack >= 0) {
                    alreadyPlaying = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.shouldAutoPlay) {
                    alreadyPlaying = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !alreadyPlaying)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.shouldAutoPlay = false;
            }
        }
    }

    /**
     * Shuffle and repeat choices are stored in this named file, apart from the list position kept
     * in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode of the current list, else of the player, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result != null) {
            return result;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state and current index; commit() writes before returning, which matters since this
     * runs in onPause.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * False when the player is unbound, the list is missing, or the player holds another list.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing manager counts as having telephony; otherwise any phone type other than
     * TelephonyManager.PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the menu item yet,
     * refreshSpinning stays true so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Clears the pending flag too, so a menu built later does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Leaves the label visible after stopping, so a stop that lands on an invisible tick does not
     * hide the time.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks the seek bar up lazily because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Carries the playing track position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The same object needs no index transfer, only the playback state below.
                if (servicePlaylist != newPlaylist) {
                    // A list that does not match the player's is left alone, and the player keeps
                    // its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while it still points at the player's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: the player is on an item that now sits at
                    // index 2, so the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1 or one out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Acts only while the player is on this list. Before rescheduling positionUpdater any pending
     * copy is removed, so only one polling chain runs.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.positionUpdater);
                    this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Parks the current list in the manager's static holder, which the SAVE action reads, then
     * asks for it to be written to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110946.PlaylistManager.action.SAVE", null, this, Radio110946_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110946_playlist.json");
        Radio110946_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the playlist index;
     * onContextItemSelected reads both back. Download entries appear only for downloadable tracks
     * that are not live streams, and the ringtone entry only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(playlistPosition)) {
            AudioItem trackItem = this.playlist.getItem(playlistPosition);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, playlistPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, playlistPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, playlistPosition, 0, R.string.audio_context_menu_share);
            }
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                menu.add(11, playlistPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, playlistPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, playlistPosition, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, playlistPosition, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Analytics label taken from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached in the "material" setting.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; with access granted the pending
     * request goes through setAsSoundWithPermission again, which may next ask for storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the player and starts the current index, or 0 without a
     * list. Previous and next go to the player while it plays this list; otherwise they only move
     * this list's cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current list's mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Updates the activity's list and the player's list separately, since they may be different
     * objects, then stores the choice and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The player is told through its own setter, while the activity's list field is set directly;
     * the choice is stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 means no track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 handle playback, position and
        // download actions; unknown groups go to the superclass.
        switch (groupId) {
            case 1:
                // Each sound option checks its menu flag again, then needs write-settings access
                // first; storage access is handled next inside setAsSoundWithPermission.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    // The text comes from buildNowPlayingText; an empty message falls back to the
                    // app name in the listening_to string.
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(trackIndex);
                        if (sharedItem != null) {
                            String shareText = buildNowPlayingText(sharedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            // selectedItem is set before showDialog(3) because onPrepareDialog reads it to choose
            // the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.selectedItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Builds a start intent that plays this track through AudioService, carrying the
            // playlist id and a second pending intent that reloads the playlist file. Each pending
            // intent takes its own request code from RequestCodes.next, so neither replaces the
            // other.
            case 11:
                if (this.playlist != null) {
                    AudioItem download = this.playlist.getItem(trackIndex);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = download.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110946_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110946_PlaylistManager.createLoadIntent(this, "Radio110946_playlist.json");
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent carries the uri, the autoplay flag and the start intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(download.uri, false, true, startIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", download.uri);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", startIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download without playback, queued directly or sent as a DOWNLOAD intent with
            // autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the request does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this track is the current item of the list the player
            // holds.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // For the current track of the player's list the player position and the stored
            // progress are both reset; for any other track only the stored progress, which needs
            // the cache service. The list is redrawn only if something was reset.
            case 18:
                boolean positionReset = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls and list, restores saved dialog and title state, decides auto-play, then
     * loads or builds the playlist. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio110946_activity_title);
        // The controls come from a ViewStub that must be inflated before the buttons below can be
        // found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, lets the inflated layout keep its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }
        boolean savedShowingTrackInfo;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedShowingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.selectedItem != null) {
                // A lookup running at save time counts as showing info, which picks a max age of 0
                // instead of 86400000 ms (24 hours) in the load below.
                savedShowingTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean restoreFromIntent = false;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh launch, so a rotation does not replay
            // it.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            restoreFromIntent = intent.getBooleanExtra("fromNotification", false);
        }
        this.shouldAutoPlay = savedInstanceState == null && !restoreFromIntent;
        // While the manager is still busy no new request is sent; its pending broadcast will
        // deliver the list.
        if (!Radio110946_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded from its saved file in the background, otherwise the
            // list is built here at once from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110946_track_types, R.array.Radio110946_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !savedShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110946/radio_playlist_481928_504518_110946";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio110946_track_files, R.array.Radio110946_track_titles, R.array.Radio110946_track_descriptions, R.array.Radio110946_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh instance the flags are computed; after recreation the saved values
                // stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110946_track_types, R.array.Radio110946_track_files);
            }
            // A running expansion keeps its spinner across recreation.
            if (Radio110946_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress shown during a lookup;
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio110946.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio110946.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the lookup, and removeDialog drops the
                        // cached dialog so the next lookup builds a new one.
                        if (Radio110946.this.infoTask != null) {
                            Radio110946.this.infoTask.cancel(true);
                            Radio110946.this.infoTask = null;
                            Radio110946.this.selectedItem = null;
                            Radio110946.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share item is forced into the toolbar, with 2 being MenuItem.SHOW_AS_ACTION_ALWAYS, and
     * the refresh item is kept only when needed, starting any spinner asked for earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the player reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.selectedItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, since expanding rebuilds the list. The shuffle
     * entries leave success false, so they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.share:
                // While the player is active the share text is the listening_to string for its
                // now-playing text plus the item's link; otherwise the list's current item is
                // formatted; with nothing to say the app name is used.
                String statusMessage = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (statusMessage.length() > 0) {
                            statusMessage = statusMessage + " ";
                        }
                        statusMessage = statusMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusMessage = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", statusMessage);
                startActivity(intent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                success = true;
                break;
            default:
                break;
        }
        if (!success) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position here, since onPause is the last callback reliably run before the
     * process may be ended.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is hidden when its text is empty. For dialog 3 a lookup is
     * chosen: live streams use StreamInfoTask, assets AssetInfoTask and other items
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing or empty title shows the no-title string instead.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // Scrolling is posted so it runs after the dialog has laid out the text, restoring
                // the offset saved in onSaveInstanceState.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio110946.this.trackInfoScrollY);
                        }
                    });
                }
            }
            return;
        }
        if (dialogId == 3) {
            final AudioItem itemToShow = this.selectedItem;
            if (itemToShow != null) {
                if (itemToShow.type.isLiveStream()) {
                    // A stream whose last lookup failed gets the empty details at once instead of
                    // another request.
                    if (isNewUrl(itemToShow.uri)) {
                        this.selectedItem = itemToShow;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamInfo info) {
                                Radio110946.this.showTrackInfo(itemToShow, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Remembering the failed url makes the next info request for the
                                // same stream skip the lookup.
                                Radio110946.this.lastFailedUrl = itemToShow.uri;
                                Radio110946.this.showTrackInfo(itemToShow, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{itemToShow.uri});
                        return;
                    }
                    showTrackInfo(itemToShow, StreamInfo.empty());
                    return;
                }
                this.selectedItem = itemToShow;
                // Tags that cannot be read arrive as nulls, and the dialog then shows the item's own
                // title and description.
                TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        Radio110946.this.infoTask = null;
                        Radio110946.this.selectedItem = null;
                        if (Radio110946.this.handler != null) {
                            Radio110946.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio110946.this.removeDialog(3);
                                    Radio110946.this.trackInfoTitle = title != null && title.length() > 0 ? title : itemToShow.title;
                                    Radio110946.this.trackInfoAlbum = album;
                                    Radio110946.this.trackInfoArtist = artist;
                                    Radio110946.this.trackInfoYear = year;
                                    Radio110946.this.trackInfoShoutcast = "";
                                    Radio110946.this.trackInfoDescription = itemToShow.description;
                                    Radio110946.this.trackInfoScrollY = 0;
                                    Radio110946.this.showingTrackInfo = true;
                                    Radio110946.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read from the playlist's folder when it has one. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3"; with no folder "a.mp3" is opened.
                if (itemToShow.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.infoTask = assetInfoTask;
                    try {
                        String fileName = itemToShow.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.selectedItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio110946.this.showTrackInfo(itemToShow, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{itemToShow.uri});
                return;
            }
            // No selected item: the progress dialog is removed and an error toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio110946.this.removeDialog(3);
                        Radio110946.this.showToast(Radio110946.this.getString(R.string.error_could_not_get_selected_item));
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
     * The request code equals the sound type, mapped to sound kinds 1, 2 and 4; a 0 result is
     * PackageManager.PERMISSION_GRANTED. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable list re-expands it when the last status was EXPANDED, or reloads
     * the saved file with a 24 hour max age when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks the instance as retained during a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read live from the view when the info dialog is showing, so
     * recreation returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.selectedItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.selectedItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each guarded so a
     * second onStart without onStop does not do it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind intent uses the START action with player type 3, the same type set on the
            // player elsewhere.
            Intent relayIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            relayIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(relayIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvanix.texasusa.Radio110946.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Does nothing until the player is bound; the connection callback calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves, cancels the sync task, unbinds, unregisters and drops cached views, so onStart can
     * set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, since that run writes the
        // file.
        if (this.playlistExpandable && !Radio110946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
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
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so later calls look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.positionUpdater);
        }
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 leaves the controls' background as it is; the accent colour always
     * goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            this.controlsBackgroundColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the superclass installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
