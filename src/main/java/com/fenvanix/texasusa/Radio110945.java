/*
 * Runs a radio playlist screen: a list of tracks or streams, play, pause and stop controls, a seek
 * bar, elapsed time and a title line. It drives a shared audio service and an audio cache service
 * through bound connections and through started-service intents. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the list, cancels the cache sync,
 * unbinds and unregisters, so service and view fields may be null outside that window. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Radio110945_PlaylistManager, whose broadcasts replace the playlist field, sync it into the
 * service and rebind the adapter. Service broadcasts move the controls only when the service holds
 * this same list, and ringtone actions run a WRITE_SETTINGS step and then a storage-permission
 * step, tracked by pendingPermissionRequest and pendingTrackIndex.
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

/**
 * The activity is its own click listener and its own row-click and row context-menu listener.
 * setupAdapter hands this instance to PlaylistAdapter, which is how onItemClick and
 * onCreateItemContextMenu are reached.
 */
public class Radio110945 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for five audio-service actions and unregistered in onStop, so it only
     * receives while the screen is started. STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR each change the controls. TRACK_CHANGED is accepted by
     * the filter but leads to no work here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio service is shared. A broadcast is dropped unless the service's playlist is
            // this screen's playlist, so playback started elsewhere does not drive these controls.
            if (!Radio110945.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio110945.this.audioService != null) {
                            // The title comes from the bound service, not from the broadcast's
                            // extras, so nothing changes when the service reference is null.
                            Radio110945.this.setTrackTitle(Radio110945.this.audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track buffers.
                        Radio110945.this.updatePlayButtons(true);
                        // The blinker may have hidden the time text partway through a cycle.
                        // Stopping it alone could leave the text invisible, so visibility is
                        // restored as well.
                        if (Radio110945.this.blinker != null) {
                            if (Radio110945.this.currentTimeView != null) {
                                Radio110945.this.blinker.stop();
                                Radio110945.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A track being prepared starts from the beginning, so the seek bar and
                        // time text are reset to zero before any position broadcast arrives.
                        if (Radio110945.this.seekBar != null) {
                            Radio110945.this.seekBar.setProgress(0);
                        }

                        Radio110945.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here.
                        if (Radio110945.this.seekBar == null) {
                            Radio110945.this.seekBar = (SeekBar) Radio110945.this.findViewById(R.id.seekbar);
                        }

                        if (Radio110945.this.seekBar != null) {
                            Radio110945.this.seekBar.setProgress(0);
                        }

                        Radio110945.this.setCurrentTime("0:00");
                        Radio110945.this.updatePlayButtons(false);
                        if (Radio110945.this.blinker != null) {
                            if (Radio110945.this.currentTimeView != null) {
                                Radio110945.this.blinker.stop();
                                Radio110945.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared on stop unless it already shows the no-track text.
                        // That message stays visible.
                        if (Radio110945.this.statusText != null) {
                            if (!Radio110945.this.statusText.equals(Radio110945.this.getString(R.string.no_track))) {
                                Radio110945.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second position updates that end
                        // whenever playback is not playing.
                        Radio110945.this.refreshPlaybackUi();
                        Radio110945.this.updatePlayButtons(true);
                        if (Radio110945.this.blinker != null) {
                            if (Radio110945.this.currentTimeView != null) {
                                Radio110945.this.blinker.stop();
                                Radio110945.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // While paused, the elapsed time blinks to signal the paused state.
                    case Paused:
                        Radio110945.this.updatePlayButtons(false);
                        if (Radio110945.this.blinker != null) {
                            Radio110945.this.blinker.start();
                        }
                        break;
                    // Any other PlaybackState leaves buttons, time and blinker untouched, but
                    // still falls through to the list redraw below.
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = Radio110945.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. It sets the seek bar progress and,
                // through TimeFormatter.format, the time text. With no seek bar only the text
                // moves, and the seek bar is not looked up again here.
                if (Radio110945.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110945.this.seekBar.setProgress(position);
                    Radio110945.this.setCurrentTime(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    Radio110945.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Null or empty now-playing text shows the no-track string. While the service is
                // stopped, non-empty text is replaced by "", unless the title currently reads
                // no-track.
                if (text != null && text.length() != 0) {
                    if (Radio110945.this.audioService != null) {
                        if (Radio110945.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (Radio110945.this.statusText != null) {
                                if (!Radio110945.this.statusText.equals(Radio110945.this.getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = Radio110945.this.getString(R.string.no_track);
                }

                Radio110945.this.setTrackTitle(text);
            } else if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // ERROR puts the service's message in the title line. An ERROR without a message
                // extra changes nothing, and TRACK_CHANGED reaches no branch at all.
                if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // setTrackTitle also stores the message in statusText, so the error text
                        // is saved with the instance state and restored after recreation.
                        Radio110945.this.setTrackTitle(message);
                        return;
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
            if (!"com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the five manager broadcasts registered in onStart. LOADED and EXPANDED take the new
     * list from Radio110945_PlaylistManager.getCurrentPlaylist rather than from the intent.
     * NOT_LOADED falls back to expansion, SAVED does nothing, and ERROR only ends refresh progress
     * for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldPlay = false;
            if ("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is decided before this.playlist is replaced, so it compares against
                // the old instance. The service adopts the new list only if it had none or was
                // already on this list.
                if (Radio110945.this.audioService != null
                        && (Radio110945.this.audioService.getPlaylist() == null
                        || Radio110945.this.audioService.getPlaylist().matches(Radio110945.this.playlist))) {
                    shouldPlay = true;
                }

                // Every loaded or expanded playlist starts with repeat OFF and the shuffle mode
                // from getPlaylistMode. Whatever the saved file held for these two modes is
                // overwritten.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110945.this.getPlaylistMode();
                // getCurrentPlaylist may return null. The screen then keeps its old list, and none
                // of the sync, redraw, save or blink steps in this branch run.
                Playlist playlistNew = Radio110945_PlaylistManager.getCurrentPlaylist();
                if (playlistNew != null) {
                    Radio110945.this.playlist = playlistNew;

                    Radio110945.this.playlist.repeatMode = mode;
                    Radio110945.this.playlist.shuffleMode = shuffleMode;

                    // This runs before setupAdapter, so the service already holds the new
                    // instance, with the current index carried over, when the list is redrawn.
                    Radio110945.this.syncServicePlaylist(Radio110945.this.playlist);

                    Radio110945.this.setupAdapter();

                    // The freshly loaded list is written straight back so that the saved file
                    // carries the modes set above.
                    Radio110945.this.savePlaylist();

                    if (shouldPlay) {
                        Radio110945.this.audioService.setPlaylist(Radio110945.this.playlist);
                        Radio110945.this.audioService.playerType = 3;
                    }

                    // refreshPlaybackUi is called even when the service holds another list. In
                    // that case it returns without touching the title, time or buttons.
                    Radio110945.this.refreshPlaybackUi();

                    // The new list instance was just handed to the service, so a service paused on
                    // this list restarts the time blink that the state broadcasts would otherwise
                    // start.
                    if (Radio110945.this.audioService != null) {
                        if (Radio110945.this.isPlayingThisPlaylist()) {
                            if (Radio110945.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Radio110945.this.blinker != null) {
                                    Radio110945.this.blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }

            // When the manager could not load the saved JSON, the list is built again from the
            // resource arrays by an EXPAND request. That request also shows refresh progress.
            if ("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio110945.this.refreshPlaylist();
                return;
            }

            // This mirrors PLAYLIST_LOADED but does not save, because refreshPlaylist asks the
            // manager to save after expanding. It hides the refresh progress even when no playlist
            // came back.
            if ("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio110945.this.audioService != null
                        && (Radio110945.this.audioService.getPlaylist() == null
                        || Radio110945.this.audioService.getPlaylist().matches(Radio110945.this.playlist))) {
                    shouldPlay = true;
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio110945.this.getPlaylistMode();
                Playlist playlistNew = Radio110945_PlaylistManager.getCurrentPlaylist();

                if (playlistNew != null) {
                    Radio110945.this.playlist = playlistNew;

                    Radio110945.this.playlist.repeatMode = mode;
                    Radio110945.this.playlist.shuffleMode = shuffleMode;

                    Radio110945.this.syncServicePlaylist(Radio110945.this.playlist);

                    Radio110945.this.setupAdapter();

                    if (shouldPlay) {
                        Radio110945.this.audioService.setPlaylist(Radio110945.this.playlist);
                        Radio110945.this.audioService.playerType = 3;
                    }
                }

                Radio110945.this.hideRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action. Of the error statuses, only ERROR_EXPANDING ends the
            // refresh progress. PlaylistStatus.valueOf throws on a status name it does not know.
            if (!"com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra skips the switch, so an ERROR broadcast without one
                // leaves the refresh progress as it is.
                String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio110945.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread. It brings each cache entry in line with the files on disk and,
     * when bound, with the service's current track. activity must be assigned before execute,
     * because it is read without a null check.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Radio110945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked. The task then
            // returns false, so onPostExecute skips the redraw.
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and download permission are sampled once at the start of the run and
                // apply to every item. A change midway through the loop is not seen until the next
                // sync.
                boolean cacheAvailable = NetworkState.isExternalStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                // With the audio service bound, the loop also reconciles each entry's play state
                // with the service. The else branch below only repairs the downloaded flags
                // against the files on disk.
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in. isCurrent is
                    // then never acted on, because each use below also requires playlistActive.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is tested before each item, so onStop's cancel(true) ends the
                    // loop at the next row instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Entries unknown to the cache skip the file and queue checks. They
                            // can still receive a play state in the current-row step below,
                            // because that step does not test hasItem.
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                // A downloaded entry whose file is gone, or whose cache storage is
                                // unavailable, loses its downloaded flag. Its row then stops
                                // showing it as local.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uriString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Here the state says DOWNLOADED but the flag is clear. It is
                                    // repaired from disk: the flag is set when the file is
                                    // present, otherwise the state drops to NONE. Both outcomes
                                    // count as a change.
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while the network allows
                                // it, and only for downloadable items that are not streams.
                                // Streams stay queued.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    // A row left PLAYING or STREAMING that is not the service's
                                    // current track on this list is reset to STOPPED. Example: the
                                    // service moved from row 2 to row 3, so row 2 still reads
                                    // PLAYING until this step runs.
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other service state the entry
                            // keeps its cache state.
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uriString, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no current track to compare with.
                    // Play states are left as they are, and only downloaded flags are brought in
                    // line with the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded entry whose file still exists needs
                                        // nothing, and updated stays as it was.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when one of the two repairs above was applied to
                                // this entry.
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The raw AsyncTask passes an Object to onPostExecute, so the flag is boxed here and
            // cast back to Boolean there.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // The list is redrawn once per run, and only when some entry changed. A cancelled run
            // or a missing view skips the redraw.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Set in onCreate. All three receivers are registered and unregistered through it, so only
     * in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder's serviceRef when the audio connection arrives and cleared in onDestroy.
     * Every handler checks it for null before use.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect. onStop unbinds only while it is
     * set, and onStart binds only while it is clear.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    /**
     * The sync run started by the last cache connection. onStop cancels it and drops the
     * reference.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. It is used by
     * whichever of setupAdapter or the audio connection first sees both a playlist and a service,
     * and then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. The list then comes from
     * Radio110945_PlaylistManager and is saved to JSON in onStop. The flag is restored from the
     * bundle after recreation.
     */
    private boolean playlistExpandable;
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The list shown and played. Manager broadcasts replace it, and the audio connection swaps in
     * the service's own instance when that instance matches.
     */
    private Playlist playlist;
    private PlayerType streamMode;
    /**
     * These view references are looked up lazily with findViewById. They may be null before the
     * controls are inflated, and onStop drops the seek bar and title so they are found again
     * later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until the cache connection arrives. While it is null, downloads and deletes go out as
     * started-service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceHolder cacheRequest;
    private Toast toast;
    /**
     * textColor tints the play, pause and stop icons and the title and time text in
     * applyThemeColor. iconColor is derived from it and the toolbar theme.
     */
    private int textColor;
    private int iconColor;
    /**
     * blinker toggles the time text through blinkOn while the service is paused. Every non-paused
     * state and onStop stop it and force the text visible again.
     */
    private BlinkTimer blinker;
    private boolean blinkOn;
    /**
     * Created in the constructor, which runs on the main thread, so runnables posted to it run
     * there. Info-task callbacks use it to reach the dialogs.
     */
    private final Handler handler;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int displayRotation;
    /**
     * The toolbar refresh item, captured in onCreateOptionsMenu. Expanding its action view shows
     * refresh progress, and collapsing it hides that progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed, and replayed once the menu is
     * created. It is kept across recreation.
     */
    private boolean progressPending;
    /**
     * The content of the track-info dialog, inflated with dialog 2 and filled again by
     * onPrepareDialog each time the dialog shows.
     */
    private View trackInfoView;
    /**
     * The track-info dialog state. All of it is saved in onSaveInstanceState, so the dialog can be
     * refilled with the same text and scroll after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing it. Both are cleared when a result
     * arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The stream url whose info query isNewBadUrl skips. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    private boolean retainingInstance;
    private int autoPlayTrack;
    /**
     * The swatch color last applied to the controls' background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared against
     * the no-track string by the receiver.
     */
    private String statusText;
    private Runnable positionUpdater;
    /**
     * Both connections are created once, so the same objects reach bindService and unbindService.
     * unbindService only accepts a connection that was bound before.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    int accentColor;

    /**
     * Fields that need no Context are set here. Views, services and preferences wait for onCreate
     * and onStart.
     */
    public Radio110945() {
        // -1 marks "not resolved yet". onCreate replaces it with AppUtils.getAccentColor on
        // first use.
        this.accentColor = -1;
        // -1 in pendingPermissionRequest and pendingTrackIndex means no ringtone request is
        // waiting. pendingPermissionRequest holds the context-menu group (1 to 3) and
        // pendingTrackIndex holds the row position.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        // STREAM until onStart reads PodcastPreferences.
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        // -536870913 is 0xDFFFFFFF as an ARGB int, white with alpha 0xDF. It is used until
        // applyThemeColor sets theme colors.
        this.textColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.bindingPending = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        // Sharing starts on, for both the share context item and the toolbar share action.
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        // Stays -1 until onCreate reads the default display's rotation.
        this.displayRotation = -1;
        // -1 means no track was requested through the AutoPlayTrack extra.
        this.autoPlayTrack = -1;
        // audioService may still be null after the cast, so each use below checks it. serviceBound
        // is set first so that playTrack does not bind a second time.
        this.audioConnection = (ServiceConnection) (new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio110945.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio110945.this.serviceBound = true;
                // The controls are brought in line with the service before the playlist is
                // reconciled below. A service already playing this list shows its title and time
                // at once.
                Radio110945.this.refreshPlaybackUi();

                if (Radio110945.this.audioService != null) {
                    if (Radio110945.this.isPlayingThisPlaylist()) {
                        if (Radio110945.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Radio110945.this.blinker != null) {
                                Radio110945.this.blinker.start();
                            }
                        }
                    }
                }

                // Without a local list yet, reconciliation and auto-play are left to setupAdapter,
                // which runs once the playlist arrives.
                if (Radio110945.this.playlist != null) {
                    if (Radio110945.this.audioService != null) {
                        Playlist playlist = Radio110945.this.audioService.getPlaylist();

                        // If the service already holds a non-empty copy of this list, its instance
                        // is adopted so the index and state match the service. A different
                        // non-empty list is left alone. No list or an empty one is given ours.
                        if (playlist != null && playlist.size() != 0) {
                            if (Radio110945.this.playlist.matches(playlist)) {
                                Radio110945.this.playlist = playlist;

                                // The service's own auto-play is turned off in both branches.
                                // Starting a track is left to the checks that follow.
                                Radio110945.this.audioService.playerType = 3;
                                Radio110945.this.audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) Radio110945.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                        } else {
                            Radio110945.this.audioService.setPlaylist(Radio110945.this.playlist);
                            Radio110945.this.audioService.playerType = 3;
                            Radio110945.this.audioService.setAutoPlay(false);
                        }

                        // A track requested by the launching intent takes priority over starting
                        // from the top. Both requests are cleared, so a later reconnect does not
                        // start playback again.
                        boolean canAutoPlay = Radio110945.this.audioService.isStopped() || (Radio110945.this.audioService.isPaused() && !Radio110945.this.playlist.matches(Radio110945.this.audioService.getPlaylist()));
                        if (Radio110945.this.autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                Radio110945.this.playTrack(Radio110945.this.autoPlayTrack);
                            }
                            Radio110945.this.autoPlayTrack = -1;
                            Radio110945.this.autoPlayOnStart = false;
                        } else {
                            if (Radio110945.this.autoPlayOnStart) {
                                if (canAutoPlay) {
                                    Radio110945.this.playTrack(0);
                                }
                                Radio110945.this.autoPlayOnStart = false;
                            }
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. The audioService reference stays set until onDestroy.
                Radio110945.this.serviceBound = false;
            }
        });
        // On connection the cache service is pointed at its data files, and then a new
        // PlaylistSyncTask reconciles the cache with the disk and with the audio service.
        this.cacheConnection = (ServiceConnection) (new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio110945.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio110945.this.cacheBound = true;
                // The cache is selected and loaded before the task starts, because the task calls
                // hasItem and getCacheItem on it.
                Radio110945.this.audioCacheService.selectCache("audio_cache.dat");
                Radio110945.this.audioCacheService.loadCache("Radio110945_cache.dat");
                // A new task is made for each connection, since an AsyncTask instance can only be
                // executed once.
                Radio110945.this.syncTask = new PlaylistSyncTask();
                Radio110945.this.syncTask.activity = Radio110945.this;
                Radio110945.this.syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio110945.this.cacheBound = false;
                // Clearing cacheBound means onStop will not unbind, and the next onStart binds
                // again.
                Radio110945.this.cacheRequest = null;
            }
        });
        // Each tick flips the time text's visibility. Starting from blinkOn == false, the first
        // tick hides it.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio110945.this.currentTimeView != null) {
                    int visibility;
                    TextView vw;
                    if (Radio110945.this.blinkOn) {
                        vw = Radio110945.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        vw = Radio110945.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    vw.setVisibility(visibility);

                    // The flag flips only when the view exists, so a missing view pauses the blink
                    // phase instead of losing it.
                    Radio110945.this.blinkOn = !Radio110945.this.blinkOn;
                }
            }
        });
        // The updater reschedules itself every 1000 ms only while the service is playing, so it
        // ends by itself on pause or stop. A position of -1 means none, and "0:00" is shown.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio110945.this.audioService != null) {
                    if (Radio110945.this.seekBar != null) {
                        int position = Radio110945.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110945.this.seekBar.setProgress(position);
                            Radio110945.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio110945.this.seekBar.setProgress(position);
                            Radio110945.this.setCurrentTime("0:00");
                        }

                        if (Radio110945.this.audioService.isPlaying()) {
                            // While the service keeps playing, one tick is reposted on the seek
                            // bar per run. Once playback stops, the chain ends after the tick in
                            // progress.
                            Radio110945.this.seekBar.postDelayed(Radio110945.this.positionUpdater, 1000);
                        }

                    } else {
                        int position = Radio110945.this.audioService.getPosition();
                        if (position != -1) {
                            Radio110945.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio110945.this.setCurrentTime("0:00");
                        }

                        if (Radio110945.this.audioService.isPlaying()) {
                            Radio110945.this.currentTimeView.postDelayed(Radio110945.this.positionUpdater, 1000);
                        }

                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, as with RecyclerView.NO_POSITION, and is ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * With no playlist or a position outside it, nothing is added and the menu stays empty. The
     * row position is stored as every item id so the handler can find the row again.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem contextItem = this.playlist.getItem(position);

            // A row whose item is null still gets a generic header and the sound and share items,
            // but no info or download items.
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                // Menu group ids 6, 1, 2, 3 and 4 must match the switch in onContextItemSelected.
                // Every item id carries the row position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option is offered only on devices with telephony.
            if (this.ringtoneAllowed) {
                if (this.hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Download, download-and-play, cancel and delete appear only for downloadable items
            // that are not live streams. The same test is repeated in onContextItemSelected.
            if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110945_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return the permission
        // is checked again, and the stored group and row resume the request only if it was
        // granted.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (!canWrite) {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            } else {
                if (this.pendingPermissionRequest != -1) {
                    if (this.pendingTrackIndex != -1) {
                        // This call checks the storage permission next, and may prompt again
                        // before any sound is set.
                        this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }

            }
        }

        // super is called for this request code as well as for every other one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop always go to the service. Previous and next go
     * through the service only when it holds this list, and otherwise just move the local index
     * and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Our playlist is handed to the service first, so play always starts this
                    // screen's list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // The intent carries the service's own play action and runtime class, so it
                    // reaches the same service that is bound.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist, the track index sent is 0.
                    int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                    // startService delivers the intent to the service's onStartCommand even while
                    // the activity is also bound to it.
                    this.startService(intent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent whatever list the service holds, unlike previous and
                    // next.
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it to
                // SEQUENTIAL. The new mode is also committed to preferences.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step shows its own toast
                // through setRepeatMode.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on the item's group id, with the row position carried as the item id. Every known group
     * returns true even when nothing was done, so the superclass never sees those items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // An item id of -1 carries no playlist row, so it goes to the superclass.
        if (itemIndex != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 change a system sound, so WRITE_SETTINGS is requested first. Once
                // it is granted, onActivityResult continues with the storage permission step.
                case 1:
                    if (this.ringtoneAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (!canWrite) {
                            this.requestWriteSettingsPermission(1, itemIndex);
                        } else {
                            this.setRingtoneWithPermission(1, itemIndex);
                        }
                    }
                    return true;

                case 2:
                    if (this.notificationSoundAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (!canWrite) {
                            this.requestWriteSettingsPermission(2, itemIndex);
                        } else {
                            this.setRingtoneWithPermission(2, itemIndex);
                        }
                    }
                    return true;

                case 3:
                    if (this.alarmSoundAllowed) {
                        boolean canWrite = this.canWriteSettings();
                        if (!canWrite) {
                            this.requestWriteSettingsPermission(3, itemIndex);
                        } else {
                            this.setRingtoneWithPermission(3, itemIndex);
                        }
                    }
                    return true;

                // Builds a plain-text ACTION_SEND from the row's own item. A null playlist or item
                // shows a toast, and no intent is started.
                case 4:
                    if (this.shareAllowed) {

                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String nowPlayingText = this.nowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    return true;

                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the info fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download first and then play. The play intent and a playlist reload intent
                // travel as PendingIntents, so they can fire after the download finishes.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flags 0, a matching PendingIntent that already exists would be
                            // reused with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                            if (null != playlist) {
                                intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110945_PlaylistManager.getActionPrefix());
                            if (title != null) {
                                if (!title.isEmpty()) {
                                    intent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                                }
                            }

                            // The reload intent names the same JSON file that loadPlaylist and
                            // savePlaylist use, so it reads the list this screen last saved.
                            Intent playlistIntent = Radio110945_PlaylistManager.createLoadIntent(this, "Radio110945_playlist.json");
                            int flags = 0;
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, flags);

                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, flags);

                            if (pi != null) {
                                // Without a bound cache service, the same download is requested
                                // through a started-service intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent svc = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);

                                    svc.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                    svc.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                    svc.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(svc);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                // A null PendingIntent is reported as a failure to start the audio
                                // service, and the item is still consumed.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;

                // Download only. A bound cache service queues it directly. Otherwise a DOWNLOAD
                // intent with AUTOPLAY false is started, and no PendingIntent is attached.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }

                            Intent service = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            service.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            this.startService(service);
                            return true;
                        }
                    }
                    return true;

                // Cancel needs a bound cache service. Without one the item is consumed and nothing
                // happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the row, the same way a row click does.
                case 14:
                case 15:
                    this.playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the row is the service's current track of this
                // list. Other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;

                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;

                // Rewind: the current track is stopped and its saved position reset to 0. For any
                // other row only the saved position is reset, which needs the cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Delete goes straight to the bound cache service or, when unbound, out as a
                // DELETE intent. The list is not redrawn here.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                service.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);

                                this.startService(service);

                            }
                            return true;
                        }
                    }
                    return true;

                default:
                    // Unknown groups go to the superclass, and so does an item id of -1 below.
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the view, restores the saved dialog and refresh state, then gets the playlist either
     * asynchronously from Radio110945_PlaylistManager or at once from resources.
     * localBroadcastManager must be set here, because onStart registers every receiver through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110945_activity_title);


        // The controls layout replaces the stub before any button is looked up, so the
        // findViewById calls below can find play, pause and stop.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubbedView = stub.inflate();

            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // item updates need no full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean showProgress = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was interrupted. That forces a fresh
            // load below.
            if (this.pendingItem != null) {
                showProgress = true;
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

            // These flags survive recreation. A restored playlistExpandable is kept while the
            // manager is busy, and is recomputed below when it is idle.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start. After recreation it is
            // ignored, so rotation does not replay the requested track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch not opened from the notification, so rotation or a
        // return from the notification does not restart playback.
        this.autoPlayOnStart = savedInstanceState == null && fromNotification == false;

        // On first use of the manager, an expandable list is loaded from its saved JSON with a
        // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). The age is 0 while the
        // track-info dialog or its fetch is being restored.
        if (!Radio110945_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110945_track_types,
                    R.array.Radio110945_track_files);
            if (this.playlistExpandable) {
                // Expandable lists always get the refresh action in the toolbar.
                this.needRefreshAction = true;

                long maxAgeMilliseconds = 86400000;
                if (showingTrackInfo || showProgress) {
                    maxAgeMilliseconds = 0;
                }

                // loadPlaylist only starts the manager. The list arrives later through
                // PlaylistManagerReceiver, and until then the playlist field stays as it was.
                loadPlaylist(maxAgeMilliseconds);
            } else {

                // A fixed list is built synchronously from the resource arrays, without the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Path, load mode, modes and owner class match those in refreshPlaylist. Both
                // routes must set them the same way to build the same list.
                expander.path = "Radio110945/radio_playlist_481928_504518_110945";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio110945_track_files,
                        R.array.Radio110945_track_titles,
                        R.array.Radio110945_track_descriptions,
                        R.array.Radio110945_track_types);

                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();

                // The adapter is bound right after the build, before the service connects. The
                // audio connection later adopts the service's matching instance or hands this one
                // over.
                this.playlist = resourceExpander.build();

                this.setupAdapter();
            }

        } else {
            // On recreation the restored flags are kept. Only a fresh start recomputes them.
            if (savedInstanceState == null) {

                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio110945_track_types,
                        R.array.Radio110945_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still running from before shows refresh progress again.
            if (Radio110945_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE. The rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Each is built once and then
     * reused by showDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {

                // The inflated view is kept so onPrepareDialog can fill it in before each show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK click and a cancel clear showingTrackInfo, so a closed dialog is not
                // reopened after recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio110945.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio110945.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            }
            case 3: {
                // The indeterminate progress dialog stays until a fetch result removes it with
                // removeDialog(3).
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(this.getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds it afresh and onPrepareDialog starts a new fetch.
                loadingDialog.setOnCancelListener((dialog) -> {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);

                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }

                });

                return loadingDialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * Share and refresh are kept or removed according to their two flags. refreshMenuItem is
     * captured here for updateRefreshItem and hideRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                int SHOW_AS_ACTION_ALWAYS = 2;
                item.setShowAsAction(SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is applied now.
        if (this.needRefreshAction) {
            // The refresh item is found again each time the menu is built, so the reference always
            // belongs to the current menu.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean rebuildToolbar = false;
        return super.onCreateOptionsMenu(inflater, menu, rebuildToolbar);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled so it cannot post to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        // Dropping the service reference makes every later handler treat the service as absent.
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Mode items apply the new mode without a toast by passing a null message. Items not handled
     * here, or left unhandled, reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track always shows the no-current-track toast and does not scroll the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle items, so after the mode changes the item is
            // also offered to the superclass.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;

            // With no playlist, the repeat items do nothing here and fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            // The scroll position and state are saved before the list is rebuilt.
            case R.id.refresh:
                String eventName;
                String activityTitle;
                this.savePlaybackState();
                this.refreshPlaylist();

                eventName = this.getAnalyticsEventName();
                activityTitle = this.getActivityTitleForAnalytics();
                return true;

            // With a current service track, its now-playing text is shared plus its url when
            // allowed. Otherwise the local current item is used. Empty text falls back to the
            // app's display name.
            case R.id.share:
                String nowPlayingText = "";

                if (this.audioService != null && this.audioService.isActive()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null) {
                        if (text.length() > 0) {
                            // The no-track placeholder is never shared as a title. In that case
                            // only the link, if any, is shared.
                            if (!text.equals(this.getString(R.string.no_track))) {
                                nowPlayingText = this.getString(R.string.listening_to, text);
                            }
                        }
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasLink()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }

                            // Example: service text T with a link item gives T wrapped in
                            // listening_to, a space, and then the item's uri. Without text, the
                            // uri alone is shared.
                            nowPlayingText = nowPlayingText + audioItem.uri;
                        }
                    }
                } else {
                    if (this.playlist != null) {
                        // An index of -1 means no current item, and the app-name fallback text is
                        // used instead.
                        if (this.playlist.getCurrentIndex() != -1) {
                            nowPlayingText = this.nowPlayingText(this.playlist.getCurrentItem());
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intentShare);

                return true;

            // The toolbar stop sends the stop action when a service reference exists, and the item
            // is consumed either way.
            case R.id.stop:

                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            default:
                break;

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
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields. For dialog 3 it starts the fetch
     * whose result later shows dialog 2. Neither path changes the dialog object it is passed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;

        switch (id) {
            case 2: {
                // The view exists only after onCreateDialog(2). When showingTrackInfo is false,
                // the dialog keeps its previous contents.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    view = this.trackInfoView;
                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = null;
                        int titleResId = 0;
                        // A null or empty title shows the no-title string.
                        if (this.trackInfoTitle == null) {
                            titleResId = R.string.track_has_no_title;
                        } else {
                            title = this.trackInfoTitle;
                            if (title.length() == 0) {
                                titleResId = R.string.track_has_no_title;
                            }
                        }

                        if (titleResId != 0) {
                            title = this.getString(titleResId);
                        }

                        textView.setText(title);
                    }

                    view = this.trackInfoView;
                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) view.findViewById(R.id.artist_text);

                    // Artist, album, year and stream info follow one pattern. A non-empty value
                    // shows heading, rule and text. An empty value hides all three, or, when there
                    // is no heading view, only the rule and text.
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
                    } else if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView;
                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);

                    TextView albumText = (TextView) view.findViewById(R.id.album_text);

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
                    } else if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView;
                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);

                    TextView yearText = (TextView) view.findViewById(R.id.year_text);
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
                    } else if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView;
                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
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
                    } else if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView;
                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) view.findViewById(R.id.description_text);

                    // The description section returns once it is shown. The shared hide code below
                    // runs only when the description is null or empty.
                    if (this.trackInfoDescription != null) {
                        if (this.trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(this.trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's layout
                                    // pass, when the content height is known. Scrolling earlier
                                    // would have nothing to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Radio110945.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                            return;
                        }
                    }

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Streams are queried for server info unless their url is the last one that returned
            // none. That url shows empty info at once instead.
            case 3: {
                AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadUrl(item.uri)) {
                            this.pendingItem = item;

                            // StreamInfoListener receives this activity and the item. Storing the
                            // task in pendingTask lets cancelling the progress dialog stop it.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        this.showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    this.pendingItem = item;
                    // The callback may arrive off the main thread, so dialog work is posted to
                    // handler. A blank title falls back to the item's own title.
                    TrackInfoTask.Callback provider = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            // Pending fields are cleared on the callback's thread before posting,
                            // so a cancel from the dialog no longer reaches this finished task.
                            Radio110945.this.pendingTask = null;
                            Radio110945.this.pendingItem = null;
                            if (Radio110945.this.handler != null) {
                                Radio110945.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Removing dialog 3 means the next info request builds it
                                        // again and onPrepareDialog fetches again.
                                        Radio110945.this.removeDialog(3);
                                        Radio110945.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Radio110945.this.trackInfoArtist = artist;
                                        Radio110945.this.trackInfoAlbum = album;
                                        Radio110945.this.trackInfoYear = year;
                                        // Non-stream items never show server details, so the
                                        // stream section is blanked and hidden.
                                        Radio110945.this.trackInfoShoutcast = "";
                                        Radio110945.this.trackInfoDescription = item.description;
                                        Radio110945.this.trackInfoScrollY = 0;
                                        Radio110945.this.showingTrackInfo = true;
                                        Radio110945.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are read through a file descriptor on a path under the
                    // playlist's audioFolder, when one is set. Other files are read from their
                    // url.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(provider);
                        this.pendingTask = task;
                        try {
                            String assetPath = item.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the uri unchanged.
                            String path = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + assetPath : assetPath;

                            // openFd throws IOException for an asset that does not exist or is
                            // stored compressed. Either case is handled by the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;

                            // The failed open clears the pending state and posts
                            // TrackInfoFallbackTask with this activity and the item, so the
                            // dialogs are still resolved on the main thread.
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(provider);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                } else if (handler != null) {
                    // With a null pendingItem, TrackInfoErrorTask is posted instead of starting a
                    // fetch.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean pendingTrigger = super.onPrepareOptionsMenu(menu);

        return pendingTrigger;
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". Album
     * and year only give "Song (B, 1999)", year only gives "Song (1999)". A url is appended after
     * a space when hasLink holds. Without a title, the url alone is used. The result always
     * goes through the listening_to format.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text = text + artist;

                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }

                    title = text + ")";
                }

                if (audioItem.hasLink()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups passed as requestCode by
        // setRingtoneWithPermission. grantResults[0] == 0 is PERMISSION_GRANTED. An empty result
        // means the request was interrupted, and nothing is set.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        // pendingTrackIndex was stored by setRingtoneWithPermission before the
                        // prompt. The type passed here is the RingtoneManager value, not the menu
                        // group.
                        this.setRingtoneFromItem(this.pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        this.setRingtoneFromItem(this.pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        this.setRingtoneFromItem(this.pendingTrackIndex, 4);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to super.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable lists: an expanded list is rebuilt, and a saved one is reloaded
     * if at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();

            // readStatus gives the manager's last recorded status. Only EXPANDED and SAVED start
            // work, so a load, expansion or save still running is left alone.
            PlaylistStatus status = Radio110945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000);
                }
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
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate restores. A fetch still running is saved as pendingItem,
     * which makes the next onCreate load the list with a max age of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set. When it is absent, onCreate reads null and shows
        // no fetch progress.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // lastBadUrl may be null. putString stores the null and getString gives it back.
        outState.putString("LastBad7Html", this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing. onCreate reads 0 when
        // it is absent.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // streamMode is read again from PodcastPreferences on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind while the first connection has not arrived. 1 is
        // Context.BIND_AUTO_CREATE.
        if (!this.serviceBound) {
            if (!this.bindingPending) {
                this.bindingPending = true;

                // The START action and the player type extra reach the service only through
                // onBind. bindService does not deliver this intent to onStartCommand.
                Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache binding has no pending flag. It depends only on cacheBound, which the cache
        // connection sets.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receivers are registered once per start, through LocalBroadcastManager, so only
        // in-process broadcasts arrive. onStop unregisters them and resets them to null.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");

            // Each filter adds the DEFAULT category. A broadcast intent with no categories still
            // matches, so senders need not add one.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio110945.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio110945.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110945.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio110945.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may not be bound yet, so onServiceConnected runs this refresh again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list changed since its last save is written out before the screen goes
        // away.
        if (this.playlistExpandable) {
            // No save is requested while the manager is already saving or expanding. An expansion
            // from refreshPlaylist saves its result by itself.
            if (!Radio110945_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) makes the sync loop stop at its next isCancelled test, and onPostExecute
        // will not run for that task.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            // bindingPending is reset with serviceBound so the next onStart binds again.
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // View references are dropped here and looked up again on next use.
        this.trackTitleView = null;
        this.seekBar = null;

        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.positionUpdater);
        }
        // Refresh progress is collapsed here. An expansion still running shows it again through
        // isExpanding in the next onCreate.
        this.hideRefreshProgress();
    }

    /**
     * A swatch of -1 means none was found, and the controls keep their background. textColor may
     * be -1, which means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the recycler, the music_controls stub and the content ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Finds the time view lazily. If the layout has none, the text is dropped.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this file.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.LOAD", null, this, Radio110945_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110945_playlist.json");
        // The age is in milliseconds. onCreate passes a day or 0, and onRestart always passes a
        // day.
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Called from task callbacks. Pending state is cleared at once so a cancel does not touch a
     * finished task. The dialog work runs on the handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio110945.this.removeDialog(3);
                    Radio110945.this.setTrackInfo(item, streamInfo);
                    Radio110945.this.trackInfoScrollY = 0;
                    Radio110945.this.showingTrackInfo = true;
                    Radio110945.this.showDialog(2);
                    Radio110945.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * For a stream with info, the title is the item title, a blank line, then the song title when
     * one is known. Status 0 reads offline. Artist, album and year stay blank.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // Only a non-null object other than the one StreamInfo.empty() returns gets the server
        // summary. The comparison is by reference.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // The platform line separator splits the title lines and the five summary lines.
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            // Example: status 1 with 5 current, 3 unique, 9 peak, 50 max listeners and bitrate 128
            // gives an online line, a line with 5 and 3, then lines with 9, 50 and 128, one per
            // line.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            // Without stream info only the item title and description remain, and the empty stream
            // text hides that section.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Empty strings make onPrepareDialog hide the artist, album and year sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * A null url counts as not new, so no stream query is made for it.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * False for a null or empty name or without a cache service. Otherwise it checks the file at
     * the cache service's local path.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The service keeps playing at the same position while its playlist object is swapped. If it
     * holds another instance of this list, its current track is located in newPlaylist, first by
     * item and then by url. A valid match becomes newPlaylist's current index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact instance, only the playback-state copy
                // below runs.
                if (servicePlaylist != newPlaylist) {
                    // The service is playing a different list altogether, so it is left untouched
                    // and keeps its own playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the index is searched again. With
                    // no current item it becomes -1, and the index is then left unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Example: the service's index 4 no longer holds its current item. That
                        // item is then searched in newPlaylist, found at 2, and index 2 is used.
                        // If it is not found, a search by uri follows.
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves newPlaylist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new instance so that savePlaybackState
                // records what the service is actually doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service is given newPlaylist whether or not it had a list before. Only a service
            // holding a different list returned earlier.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The index is set before the item lookup. If the adapter has no item at position, nothing
     * plays, but the index still moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The row is read through the adapter rather than this.playlist, so both must hold the
        // same list for the index and the item to agree.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                // The list is handed to the service before the play intent, so TRACK_INDEX is
                // resolved against this screen's list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);

                // Playback is started through startService, so the service keeps running after
                // this screen unbinds. The title view reference is dropped so the next title
                // update looks it up again.
                this.startService(intent);
                this.trackTitleView = null;

                // When not yet bound, binding with the same intent delivers the connection that
                // refreshes the controls.
                if (!this.serviceBound) {
                    this.bindingPending = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists. The text still survives recreation and
     * feeds the no-track checks.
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
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        String suffix = "event";
        String type = "Radio";

        return type.toLowerCase() + "_" + suffix;
    }

    /**
     * A fresh list skeleton with this screen's id and modes is registered first. The expansion
     * then fills it from the resource arrays and saves the result.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio110945_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110945/radio_playlist_481928_504518_110945";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // The manager gets the empty skeleton before the EXPAND intent starts, because the intent
        // carries only resource ids and the file name.
        Radio110945_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110945_track_files);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110945_track_titles);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110945_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110945_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110945_playlist.json");

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress shows at once if the menu exists. Otherwise it waits in progressPending until
        // onCreateOptionsMenu.
        this.updateRefreshItem();

    }

    /**
     * The intent carries only the file name, so the playlist is handed to
     * Radio110945_PlaylistManager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110945.PlaylistManager.action.SAVE", null, this,
                Radio110945_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110945_playlist.json");
        // Handing over this.playlist replaces whatever list the manager held, including a skeleton
        // left by refreshPlaylist.
        Radio110945_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Turns type values 1, 2 and 4 into display names for toasts. Any other value throws, so menu
     * group 3 must be converted to 4 before it gets here.
     */
    private String getRingtoneTypeName(int type) {
        int i = 0;
        switch (type) {
            case 1:
                i = R.string.ringtone;
                return this.getString(i);
            case 2:
                i = R.string.notification_sound;
                return this.getString(i);
            case 4:
                i = R.string.alarm_sound;
                return this.getString(i);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Requires mounted external storage (Environment.MEDIA_MOUNTED), a valid row, and a non-stream
     * item. The type values are 1, 2 or 4, and getRingtoneTypeName throws for any other.
     */
    private void setRingtoneFromItem(int menuPosition, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (!"mounted".equals(extStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(menuPosition)) {
            audioItem = (AudioItem) playlist.getItem(menuPosition);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Stream items are refused with a toast that names the sound type.
        if (audioItem.type.isLiveStream()) {
            String prefix = this.getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(ringtoneType));


            Toast.makeText(this, prefix, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type is refused without telephony. Notification and alarm sounds are
        // still allowed.
        if (!this.hasPhoneService()) {
            boolean proceed = false;
            if (ringtoneType == 1) {
                proceed = true;
            }

            if (proceed) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // onStart registers SetRingtoneReceiver for the RINGTONE_SET and ERROR actions of this
        // service.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // ringtoneType here is already the value 1, 2 or 4, not the menu group.
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        this.startService(intent);
    }

    /**
     * The shuffle mode is taken from the local list first, then from the service, then SEQUENTIAL.
     * Each new or expanded list takes its mode from here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
                return shuffleMode;
            }

            if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
                return shuffleMode;
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Both the local list and the service's list are updated, because they may be separate
     * instances. commit() writes the preference synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a ShuffleMode constant would no longer
                // match values already saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, the local list and preferences. A toast appears only
     * when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // Repeat goes through the service's setter, while shuffle is written onto the
            // service's list object.
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing. 0 is
     * LENGTH_SHORT.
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
     * -1 means take the text color from the toolbar theme. If that theme attribute is missing, the
     * current textColor stays.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeRes));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // iconColor starts as textColor and becomes the theme's secondary color when the toolbar
        // theme attribute resolves.
        this.iconColor = this.textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeRes), this.textColor);
        }

        // Only play, pause, stop, the title and the time are tinted. Previous, next and the mode
        // indicators keep their own colors.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN tints only the opaque pixels of the icon.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Used by setPlaylistMode and setRepeatMode under a fixed file name. It is separate from the
     * per-activity preferences where savePlaybackState writes listIndex.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll is restored
     * from the listIndex saved by savePlaybackState.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {

            int itemLayoutRes = R.layout.audio_list_row_radio110945;

            // The adapter gets this activity in its context and listener slots, plus the current
            // playlist, which may still be null.
            Radio110945.this.recyclerView.setAdapter(new PlaylistAdapter(Radio110945.this, Radio110945.this, Radio110945.this, Radio110945.this.playlist, itemLayoutRes));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Example: listIndex 12 saved at the last pause scrolls row 12 into view. A missing
            // key scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean isPlayingThisPlaylist;
            // An explicit track from the AutoPlayTrack extra wins over autoPlayOnStart.
            // autoPlayTrack is reset to -1 even when nothing was played, so the request is used at
            // most once.
            if (this.autoPlayTrack >= 0) {
                isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Java precedence groups this as isStopped() || (isPaused() &&
                // !isPlayingThisPlaylist). Auto-play starts only when the service is stopped, or
                // is paused on some other list. It never interrupts a track that is playing or
                // paused on this list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }

                isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    this.playTrack(0);
                }
            }

            // autoPlayOnStart is cleared once a bound service and a playlist were both present. A
            // later setupAdapter call from a playlist broadcast will not start playback again.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * ringtoneType here is the context-menu group (1, 2 or 3) and menuPosition is the playlist
     * row. Both are stored first, so the permission callbacks can resume the request.
     */
    private void setRingtoneWithPermission(int ringtoneType, int menuPosition) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = menuPosition;
        int soundType = 0;
        // 0 is PERMISSION_GRANTED. Any other result asks for WRITE_EXTERNAL_STORAGE before a sound
        // is set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale dialog comes before the system prompt when the platform reports that the
            // user declined earlier.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener;
                listener = (dialog, button) -> {

                    switch (button) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Any
                        // outcome other than OK drops the pending request.
                        case -2:
                            Radio110945.this.pendingPermissionRequest = -1;
                            Radio110945.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            // The group number doubles as the permission request code, which
                            // onRequestPermissionsResult maps back to a ringtone type.
                            ActivityCompat.requestPermissions(Radio110945.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio110945.this.pendingPermissionRequest);
                            break;
                        default:
                            Radio110945.this.pendingPermissionRequest = -1;
                            Radio110945.this.pendingTrackIndex = -1;
                    }

                };

                DialogInterface.OnCancelListener cancelListener = (dialog) -> {
                    Radio110945.this.pendingPermissionRequest = -1;
                    Radio110945.this.pendingTrackIndex = -1;
                };

                this.showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
                return;
            }
        } else {
            // Groups map to the RingtoneManager type values: 1 is ringtone, 2 is notification, and
            // 3 becomes 4, the alarm type.
            switch (ringtoneType) {
                case 1:
                    soundType = 1;
                    this.setRingtoneFromItem(menuPosition, soundType);
                    break;

                case 2:
                    soundType = 2;
                    this.setRingtoneFromItem(menuPosition, soundType);
                    break;

                case 3:
                    soundType = 4;
                    this.setRingtoneFromItem(menuPosition, soundType);
                    break;

                default:
                    break;
            }

            // The pending request is cleared after the direct path too, so a later permission
            // callback cannot resume it.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
            return;

        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by button value. Back or an outside
     * touch goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False without a bound service or a local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Only the lists are compared, so a paused or stopped service on this list still counts.
        boolean thisPlaylist = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                thisPlaylist = this.playlist.matches(servicePlaylist);
            }
        }

        return thisPlaylist;
    }

    /**
     * The title is read from the service only after its view reference was dropped. Position
     * updates start only while playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                String nowPlayingText = "";
                int position = -1;

                // isActive gates the title and time. An inactive service shows 0:00 but still sets
                // the buttons below.
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        nowPlayingText = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlayingText);
                    }

                    position = this.audioService.getPosition();
                    if (position != -1) {
                        nowPlayingText = TimeFormatter.format(position);
                        this.setCurrentTime(nowPlayingText);
                    } else {
                        this.setCurrentTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        if (this.currentTimeView != null) {
                            // Removing first keeps at most one pending tick on this view when
                            // refreshes come in quick succession.
                            this.currentTimeView.removeCallbacks(this.positionUpdater);
                            this.currentTimeView.postDelayed(this.positionUpdater, 1000);
                        }
                    }
                } else {
                    this.setCurrentTime("0:00");
                }

                boolean playing = this.audioService.isPlaying();
                this.updatePlayButtons(playing);
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending and replayed
     * from onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the progress, and
            // hideRefreshProgress collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Clearing progressPending also drops a request still waiting for the menu to exist.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * The first fully visible row is saved. -1, meaning no row is fully visible, is stored as 0.
     * commit() finishes the write before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int topItemPosition = -1;
            topItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemPosition == RecyclerView.NO_POSITION) {
                topItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemPosition);

                    if (this.playlist != null) {
                        // name() is called with no null check, so the list must carry a
                        // playbackState. syncServicePlaylist copies it from the service.
                        String playerState = this.playlist.playbackState.name();
                        editor.putString("playerState", playerState);

                        int currentItemIndex = this.playlist.getCurrentIndex();
                        // currentTrack may be stored as -1 when the list has no current item.
                        editor.putInt("currentTrack", currentItemIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install, so only newer versions need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the group and row, then asks through a confirm dialog. OK opens the system settings
     * page, and any other outcome clears the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int menuPosition) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = menuPosition;
        DialogInterface.OnClickListener clickListener;
        clickListener = (dialog, button) -> {

            switch (button) {
                case -2:
                    Radio110945.this.pendingPermissionRequest = -1;
                    Radio110945.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    // This opens the system write-settings page for this package. Its result comes
                    // back to onActivityResult as request code 50.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package Uri opens the settings page for this app alone.
                    intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                    Radio110945.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Radio110945.this.pendingPermissionRequest = -1;
                    Radio110945.this.pendingTrackIndex = -1;
            }

        };

        DialogInterface.OnCancelListener cancelListener = (dialog) -> {
            Radio110945.this.pendingPermissionRequest = -1;
            Radio110945.this.pendingTrackIndex = -1;
        };

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * getPhoneType() == 0 is PHONE_TYPE_NONE. If no TelephonyManager is returned, the device is
     * treated as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;

        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager phoneMgr = (TelephonyManager) this.getSystemService("phone");
        if (phoneMgr != null) {
            if (phoneMgr.getPhoneType() != 0) {
                hasService = true;
            }
        } else {
            hasService = true;
        }

        return hasService;
    }

    /**
     * The pause button shows only when the service plays this list. Any other case shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            // isPlaying true with the service on another list still shows play, because the list
            // check decides.
            playing = this.isPlayingThisPlaylist();
        }

        if (playing) {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }

            if (this.playButton != null) {
                // Play and pause swap visibility. Stop keeps its visibility in both cases.
                this.playButton.setVisibility(View.GONE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.playButton == null) {
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            }

            if (this.playButton != null) {
                this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }

            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
