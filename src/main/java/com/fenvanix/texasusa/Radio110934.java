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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as the row-click and row-context-menu
 * listener for the PlaylistAdapter that refreshPlaylistView creates with this activity passed in
 * for all three roles.
 */
public class Radio110934 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog IDs passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_INFO is the spinner shown while a lookup task runs; its callback later opens
     * DIALOG_TRACK_INFO with the fetched fields.
     */
    private static final int DIALOG_TRACK_INFO		= 2;
    private static final int DIALOG_GETTING_INFO 	= 3;

    private static boolean enabled = true;

    // These define context menu group IDs
    private static final int RINGTONE_MENU_GROUP      = 1;
    /**
     * onCreateItemContextMenu adds each entry with one of these as its group and the row index as
     * its item ID, so onContextItemSelected recovers both the action and the track from a single
     * MenuItem.
     */
    private static final int NOTIFICATION_MENU_GROUP  = 2;
    private static final int ALARM_MENU_GROUP         = 3;
    private static final int SHARE_MENU_GROUP         = 4;
    private static final int INFO_MENU_GROUP          = 6;
    private static final int DOWNLOAD_NOTIFY_MENU_GROUP = 11;
    private static final int DOWNLOAD_QUIET_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_OPTIONAL_BUTTON_MENU_GROUP = 15;
    private static final int PAUSE_OPTIONAL_BUTTON_MENU_GROUP = 16;
    private static final int STOP_OPTIONAL_BUTTON_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached under the "material" style name.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved; onCreate replaces it with the app's accent color, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone-style action that is
     * waiting on a permission; -1 means nothing is pending. It survives the trip through the
     * system settings screen or permission prompt and is reset to -1 when the prompt is declined
     * or the action has run.
     */
    private int pendingPermissionCode = -1;
    /**
     * Row index paired with pendingPermissionCode; onActivityResult resumes only when both are not
     * -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Set in playerConnection once bound and cleared only in onDestroy; every use below checks for
     * null because it stays null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from stored preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
     * matching Playlist object, and the playlist-manager receiver replaces it with each loaded or
     * expanded list, so a reference taken earlier may no longer be the current object.
     */
    private Playlist			playlist;

    /**
     * True when the resource arrays need expansion by the playlist manager. It decides whether
     * onRestart reloads, onStop saves and the refresh menu item is offered, and it is saved across
     * rotation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service plays
     * track 0 if allowed and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false. Saved
     * across rotation.
     */
    private boolean needRefreshAction;

    private CacheServiceHolder cacheBinding;

    /**
     * Null until the menu is built, and stays null when the refresh item has been removed; the
     * refresh-animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * The seek bar, time view and title view are looked up lazily by their helpers and dropped in
     * onStop, so a stale view from an earlier layout is not reused after a configuration change.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Fetched in onCreate and re-fetched on demand by updateControls if null.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * One Toast reused by showToast, so a new repeat or shuffle message replaces the one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;							// color of current toolbar swatch

    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect;
     * serviceBinding is set before each bindService so onStart does not issue a second bind while
     * one is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * The running cache reconciliation, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    // These set the visibility of popup menu options and buttons
    private boolean ringtoneEnabled = false;
    /**
     * Only enabled options are added to a row's context menu, and onContextItemSelected checks the
     * same flags again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar's share item is pinned with an icon or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by each blinker tick to alternate the time view between visible and invisible while
     * paused.
     */
    private boolean blinkState = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the receivers compare it with the no-track string.
     */
    private String statusText;

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from
     * lookup callbacks run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Used for the in-process broadcasts from the audio service, ringtone service and playlist
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; saved only while the dialog is showing and restored
     * after layout by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Field values for the track-info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * one only when non-empty, and onSaveInstanceState keeps them across rotation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The row whose info is being fetched. onContextItemSelected sets it, onPrepareDialog reads it
     * to choose the lookup, and it is cleared when the result arrives or the dialog is cancelled.
     * If it is still non-null when state is saved, onCreate reloads with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so cancelling the spinner or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is open; OK or cancel clear it, and onPrepareDialog only
     * fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream URI by isNewBadHtml; an equal value skips the stream lookup. Saved
     * and restored under the "LastBad7Html" key, and volatile so reads see writes made on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display when the activity was created, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is cleared after the first auto-play attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Rows are laid out by a vertical LinearLayoutManager; its first fully visible position is
     * what savePlaybackState stores.
     */
    protected RecyclerView 			recyclerView;
    protected LinearLayoutManager 	layoutManager;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service instance is read through its
            // serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            // serviceBound is set before syncPlayerState so the title, time and buttons are drawn
            // from the service as soon as it is known.
            serviceBound = true;
            // syncPlayerState does nothing unless the service is already holding a playlist that
            // matches this screen's list.
            syncPlayerState();

            // If we're on a playlist and the player is paused, start the blinker.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Check current playlist
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When the service already has a list that matches ours, this screen adopts
                    // the service's object so download states and the current index live on one
                    // shared instance. A service list that does not match is left untouched and
                    // ours stays separate.
                    if (playlist.matches(audioServicePlaylist)) {
                        // Match: update our playlist with AudioService's playlist, thereby
                        // retaining any custom data like download status
                        playlist = audioServicePlaylist;
                        // Player type 3 is used everywhere this screen hands work to the service,
                        // and auto-play is turned off so the service itself does not start on its
                        // own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter, if it already exists, is pointed at the adopted object so
                        // rows show the service's per-item state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // AudioService has no playlist: set it for it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may only take over an idle service. Stopped gives true; paused on a
                // different list gives true; paused on this list gives false so its paused
                // position is kept; playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A specific track from the intent wins over the generic first-track auto-play,
                // and the return skips the autoPlayPending block.
                if (autoPlayTrackIndex >= 0) {
                    // Play the track, and pause/switch if listening to something else
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared even when canAutoPlay was false, so a later
                    // reconnection does not start playback unasked.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Play the track, and pause/switch if listening to something else
                    if (canAutoPlay) {
                        // The generic auto-play always starts at the first row.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference, and the null
            // checks elsewhere do not catch this case.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The service instance comes from the binder's serviceRef, the same pattern the player
            // connection uses.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The cache file is selected and this screen's own cache data is loaded before the
            // sync task starts reading item states from the service.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110934_cache.dat");
            // A fresh task is created for every connection because an AsyncTask can be executed
            // only once; it reads the activity's fields, so the activity is assigned before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110934.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect clears the bound flag so the next onStart binds again.
            cacheBinding = null;
        }
    };

    /**
     * Returns "radio_event": the literal is lowercased before the suffix is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The shared preferences file where setRepeatMode and setPlaylistMode store REPEAT_MODE and
     * PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The item ID carries the row index and the group ID selects the action. An ID of -1 did not
     * come from a row menu and goes to the superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only records the item and shows the spinner; onPrepareDialog does the actual lookup
            // once the dialog is about to appear.
            case INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Ringtone-style actions first need write-settings access. When it is already granted
            // they go to setRingtoneWithPermission, which may still ask for storage access;
            // otherwise the settings prompt runs first. Codes 1, 2 and 3 travel along as request
            // codes.
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    // The share text comes from the row's metadata; an empty result falls back to
                    // a listening-to line that names the app.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                                            AppUtils.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Resets playback progress for a row. When the service is on this list and the index
            // is valid, the service rewinds and the cache progress is zeroed; otherwise only the
            // cache progress is zeroed, and only when the cache service is bound. Rows are redrawn
            // only when something changed.
            case RESET_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean matched = (playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isValidIndex(index));
                    if (matched) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    boolean updated = false;
                    if (matched) {
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The optional play button and plain play entry share the same path through playTrack.
            case PLAY_OPTIONAL_BUTTON_MENU_GROUP:
            case PLAY_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this list at a valid index;
            // otherwise the case breaks and still reports the item as handled.
            case PAUSE_OPTIONAL_BUTTON_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean matched = (playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isValidIndex(index));
                    if (matched) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case STOP_OPTIONAL_BUTTON_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean matched = (playlist.matches(audioService.getPlaylist()) &&
                                       playlist.isValidIndex(index));
                    if (matched) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Builds a service PendingIntent that plays this row (track index, player type 3,
            // playlist ID, manager prefix, optional title) and also carries a nested PendingIntent
            // that reloads the saved playlist. The cache service fires it once the download
            // finishes. This is only offered for downloadable rows that are not live streams.
            case DOWNLOAD_NOTIFY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // This code is taken before the one for the nested load intent, so the two
                        // PendingIntents never share a request code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio110934_PlaylistManager.getActionPrefix());
                        // The title extra is omitted when it is null or empty rather than sent
                        // blank.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio110934_PlaylistManager.newLoadIntent(
                                this, "Radio110934_playlist.json");
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). PendingIntents are matched by request code and
                        // intent, not by extras. With flags 0, a repeated code would hand back an
                        // earlier download's PendingIntent with that download's track index.
                        playIntent.putExtra(
                                "com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                         RequestCodes.next(),
                                                         loadIntent,
                                                         0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent skips the download and ends at the error toast
                        // below.
                        if (pendingIntent != null) {
                            // When bound, the cache service gets the request directly; otherwise
                            // the same URI and PendingIntent go as an explicit DOWNLOAD intent
                            // with AUTOPLAY true, which also starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                                           false, true,
                                                           pendingIntent);
                            } else {
                                Intent downloadAndPlayIntent =
                                        new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadAndPlayIntent.putExtra(
                                        "com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                                downloadAndPlayIntent.putExtra(
                                        "com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra(
                                        "com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadAndPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues the download with no play afterwards, either through the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD_QUIET_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the case breaks and the item
            // still counts as handled.
            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Removes the row's cached file, directly when bound or through a DELETE intent
            // otherwise.
            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch report the item as handled even when a guard skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else so the receivers registered in onStart have a manager to
        // use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110934_activity_title);
        // Swaps the stub's layout for the radio controls before inflation. An inflated ID of -1,
        // View.NO_ID, leaves the inflated root's own ID in place.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the stub is inflated, so buttons inside the inflated controls
        // can be found; each found button routes clicks to onClick.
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

        // The layout must contain R.id.recycler; setHasFixedSize would throw on a null result.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; -1 marks it as not yet set.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean hadTrackInfo = false;
        // Keys must match those written in onSaveInstanceState; a missing key yields null, false
        // or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Any item still saved means a lookup was in progress, which forces a fresh playlist
            // load below.
            hadTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on screen right away instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

            // See what our intent is: auto play or pick up last playlist with optional
            // track index.
        Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            // The intent's track is honoured only on a fresh creation. With extra
            // "AutoPlayTrack"=4 the first create sets 4, but the recreate after a rotation sets -1
            // so the same track does not restart.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Example: first launch from the app drawer gives true; relaunch from the notification or
        // any recreate gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, as after a rotation mid-load, no second
        // load is started; the running one reports back through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Radio110934_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // No playlist load or expansion is taking place

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio110934_track_types, R.array.Radio110934_track_files);
            // An expandable list is loaded through the manager with a maximum age of 0 when a
            // track-info dialog was open or pending, and DateUtils.DAY_IN_MILLIS (86,400,000 ms)
            // otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || hadTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not expandable: build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path, load mode, repeat mode and category are used in expandPlaylist,
                // so both routes produce lists built alike.
                expander.path = "Radio110934/" + "radio_playlist_481928_504518_110934";
                Playlist.PlaylistExpander playlistExpander =
                        expander.withResources(this,
                                               R.array.Radio110934_track_files,
                                               R.array.Radio110934_track_titles,
                                               R.array.Radio110934_track_descriptions,
                                               R.array.Radio110934_track_types);
                playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, which at this point has neither a playlist
                // nor (normally) a service and so falls back to SEQUENTIAL.
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.category = getClass().getName();
                playlist = playlistExpander.build();
                // Shows the list at once and runs any pending auto-play if the service is already
                // bound.
                refreshPlaylistView();
            }
        } else {
            // Save ourselves trouble of reading playlist twice: don't read it here if
            // we were rotated.
            if (savedInstanceState == null) {
                // On a recreate these flags come from the saved state instead, so the resources
                // are not read twice.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio110934_track_types, R.array.Radio110934_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already in progress; startRefreshAnimation defers
            // it until the menu exists.
            if (Radio110934_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware audio buttons to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display.getRotation returns a Surface rotation constant.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the foreground color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource, used by the base activity for parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio110934_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, then appends the URI for
     * items with a link. Title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * With no title only the URI is used. The result is always wrapped in the listening_to string,
     * even for a null item.
     */
    private String getListeningToText(AudioItem audioItem) {
        String trackDisplay = "";
        if (audioItem != null ) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                trackDisplay = title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDisplay += " (";
                    if (haveArtist) {
                        trackDisplay += artist;
                        if (haveAlbum) {
                            trackDisplay += ", " + album;
                        }
                        if (haveYear) {
                            trackDisplay += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDisplay += album;
                        if (haveYear) {
                            trackDisplay += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDisplay += year;
                    }
                    trackDisplay += ")";
                }
                // With a link the URI follows after a space: "Song (A, 1999) <uri>".
                if (audioItem.hasLink()) {
                    if (trackDisplay.length() > 0) {
                        trackDisplay += " ";
                    }
                    trackDisplay += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackDisplay += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDisplay);
    }

    // Core handlers

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Each control sends an explicit intent to the service's own class. Previous and next go to
     * the service only when it is playing this list; otherwise they move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The service is given this screen's list before the play action so the track index
            // refers to the right list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index comes from the list's current index, or 0 when there is no list.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is on another list, previous and next only move this list's
            // current index and redraw the rows; nothing plays.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing list or mode as OFF.
            final Playlist.RepeatMode repeatMode =
                    (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper with the "material" style name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored and canWriteSettings is read again; on success the pending action
        // resumes, otherwise it is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still sees every result, including request 50.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the item and service references before the
        // superclass tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Takes the shuffle mode from the local list first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is pinned to the action bar with its icon; otherwise it is removed
        // from the inflated menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh action is needed. Keeping its reference
        // lets the animation helpers reach it, and a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem((R.id.refresh));
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Items not handled here go to the superclass. The shuffle cases leave handled false, so
        // those items reach the superclass too.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a list and show no toast because they pass a
                // null status.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text while it is active, skipping the no-track
            // placeholder, and appends the current item's link. Otherwise it uses the local list's
            // current item, and with no text at all falls back to naming the app.
            case R.id.share:
                String listeningToText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the list has no current track, which leaves the text empty for the
                    // fallback below.
                    if (index != -1) {
                        listeningToText = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        boolean rc = handled;
        if (!handled) {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible list position and playback state are written to preferences every time the
        // screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Managed dialogs are built here once per ID and reused until removeDialog; onPrepareDialog
     * runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 	DIALOG_GETTING_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog so the next
                // showDialog builds it anew. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }

                        }
                    });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                // Both OK and cancel clear the showing flag so a later prepare or state save no
                // longer treats the dialog as open.
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Picks the lookup for the track-info dialog. Live streams use StreamInfoTask, asset
            // files use AssetInfoTask, and everything else uses RemoteInfoTask by URL. Each path
            // stores its task in trackInfoTask so that cancelling the dialog or destroying the
            // activity can cancel it.
            case DIALOG_GETTING_INFO:
                // The item stored by the INFO menu action; null means there is nothing to look up
                // and the spinner is removed.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    boolean live = audioItem.type.isLiveStream();
                    if (live) {
                        // Streams are looked up only when the URI is non-null and differs from
                        // lastBadHtml; otherwise the dialog opens at once with empty stream info.
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask apiClient = new StreamInfoTask(new Radio110934$15(this, audioItem));
                            trackInfoTask = apiClient;
                            apiClient.execute(new String[] { audioItem.uri });
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    // Get the ID3 tags through the same callback
                    trackInfoItem = audioItem;
                    final Radio110934$16 callback = new Radio110934$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        // Open the asset FD here, on main thread, and pass FD to task
                        try {
                            String assetFilename = audioItem.uri;
                            // The list's folder is prefixed to asset paths: folder "music" and URI
                            // "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + assetFilename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio110934$18(this));
                            }
                        }
                        return;
                    }
                    // Anything that is neither a live stream nor an asset is read from its URI.
                    RemoteInfoTask coverArtTask = new RemoteInfoTask(callback);
                    trackInfoTask = coverArtTask;
                    coverArtTask.execute(new String[] { audioItem.uri });
                } else {
                    // Posted rather than called directly so the removal happens after this prepare
                    // call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set. Each section's heading,
                // divider line and text are shown together when its value is non-empty and hidden
                // together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String metadataTitle = trackInfoTitle;
                        // An empty or null title shows the no-title string instead of a blank
                        // line.
                        if (metadataTitle == null || metadataTitle.length() == 0) {
                            titleTextView.setText(R.string.track_has_no_title);
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistLabelView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabelView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Same show-or-hide rule as the artist section, applied to the album.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabelView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Same show-or-hide rule, applied to the year.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabelView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Same show-or-hide rule, applied to the stream-status block built by
                    // showTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabelView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that restores a scroll position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the text is laid out; a saved
                                // value of 240 scrolls the restored dialog back to 240.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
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
     * True only for a non-null URI different from lastBadHtml. With lastBadHtml null, URI "a"
     * gives true; URI equal to lastBadHtml gives false; a null URI gives false.
     */
    private boolean isNewBadHtml(String fromURI) {
        return (fromURI != null && !fromURI.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load the saved JSON; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. The maximum age is passed through unchanged.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110934.PlaylistManager.action.LOAD", null, this,
                                   Radio110934_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110934_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs a grant checked with Settings.System.canWrite;
     * below that it is granted at install, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Sets the selected track as ringtone, notification sound or alarm once storage may be written.
    private void setRingtoneWithPermission(int requestCode, int index) {
        // The pending code and index are stored first so onRequestPermissionsResult can find the
        // row after the prompt.
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, an explanation dialog runs first; its OK button
            // requests the permission with the pending code, and cancel or the back key drop the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio110934.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the action, so onRequestPermissionsResult maps 1, 2 and
            // 3 back to the ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to types as 1→1 (ringtone), 2→2 (notification), 3→4 (alarm), the
        // values getRingtoneTypeName accepts.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        // Reached only when storage access was already granted, so the pending action is finished.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order, for mounted external storage, a list, a valid index with an item, a
     * non-live item and telephony for ringtones, and stops with a toast at the first failure. The
     * file work itself is done by SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1 needs a phone; notification and alarm sounds are allowed on devices without
        // telephony.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
        // The list's folder goes along so the service can locate the item's file.
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Callers in this class pass only 1, 2 or 4; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Opens the system write-settings screen for this app with request code 50; onActivityResult
     * resumes the pending action if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Clean up
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });

    }

    /**
     * Both buttons share one listener and are told apart by the which argument; dismissing with
     * the back key goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults means the prompt was interrupted and counts as a denial.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Always clear the pending actions
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Ignores null or empty text. The single Toast is created on first use and updated afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on return: EXPANDED re-runs the expansion, SAVED
        // reloads with a day's maximum age, and any other status leaves it alone.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Radio110934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Places a base list carrying the path, modes and category in the manager's static slot, then
     * sends EXPAND with the resource array IDs and SAVE_AFTER_EXPANDING. The result arrives as
     * PLAYLIST_EXPANDED; the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.fenvanix.texasusa.Radio110934.PlaylistManager.action.EXPAND", null,
                                           getApplicationContext(),
                                           Radio110934_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110934/" + "radio_playlist_481928_504518_110934";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.category = getClass().getName();
        Radio110934_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio110934_track_files);
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio110934_track_titles);
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio110934_track_descriptions);
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio110934_track_types);
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110934_playlist.json");
        playlistIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its list. It then scrolls to the saved "listIndex" (0 if unset) and runs any
     * auto-play that is still pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio110934));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matchesCurrent;
            // Explicit play selection was made: full controls update
            if (autoPlayTrackIndex >= 0) {
                matchesCurrent = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist. A service actively playing something else is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesCurrent)) {
                    // Play the track, and pause/switch if listening to something else
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                matchesCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesCurrent)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play the flag is left as it is.
                return;
            }
            // Reached only after one of the auto-play branches, so the pending flag is used up
            // once.
            autoPlayPending = false;
        }
        return;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null item means a lookup was still in progress; onCreate reads that as a reason to
        // force a fresh load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live only while the dialog is showing; otherwise the key is
        // not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still pending. The START action
        // with player type 3 launches the service if it is not running, and BIND_AUTO_CREATE
        // creates it for the binding.
        if (!serviceBound  && !serviceBinding) {
            serviceBinding = true;
            // Launch audio service in case it wasn't launched, using START action
            Intent startIntent = new Intent("com.fenvanix.texasusa.audio.action.START", null,
                                            this, AudioService.class);
            startIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so receivers are never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Redraws from the service if one is already known; the first connection runs the same
        // sync in onServiceConnected.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable &&
            !Radio110934_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads fields that the unbinds below change, so it is cancelled first.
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

        // Get rid of references so the activity doesn't keep them if configuration changes
        trackTitleView = null;
        // The time view is kept because it is still needed to remove the pending time updates
        // below.
        seekBar = null;

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(updateTimeTask);
        }
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text color is always passed on
     * to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * -1 means derive the foreground from the toolbar theme; if the theme attribute resolves to 0,
     * primaryColor keeps its earlier value. The color tints play, pause and stop and colors the
     * title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color defaults to the primary one and is recalculated only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, toolbarTheme),
                                                          primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is, RecyclerView.NO_POSITION being -1), plus
     * the list's playback state name and current index, in this activity's private preferences.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service holds a list matching this screen's, whether or not anything is
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Button handling

    private void updateControls(boolean playing) {
        // Pause shows only when playing and the service is on this list; otherwise play shows, so
        // the two buttons are never visible together. Playing another screen's list still shows
        // play here.
        final boolean showPlaying = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts toggling the time view's visibility through blinker.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the time view visible so it does not stay hidden if blinking stops on an
     * invisible tick; does nothing while that view is null.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the bar to 0 and the time to "0:00", looking the bar up first if it was dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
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
     * Broadcasts are ignored while the service is on another list, so another screen's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                String state = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and clears time and
                    // progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-row state matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // With a seek bar both bar and time follow the position; without one only the time
            // text changes.
            if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty update shows the no-track text. A non-empty one is blanked while the
                // service is stopped and the title is not the no-track text, so a stopped player
                // does not show a stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action reaches the title update here; TRACK_CHANGED passes through
            // with no effect.
            if (!"com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; the tick rate is set by
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the position and re-posts itself every 1000 ms while the service is playing, so the
     * chain ends on its own once playback stops. A position of -1 shows "0:00". The seek bar
     * carries the chain when present, otherwise the time view does.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void syncPlayerState() {
        // Does nothing unless the service holds this screen's list.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is re-read only when the title view is unset; playTrack clears that
                // view for this reason.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one time-update chain queued on this
                    // view.
                    currentTimeView.removeCallbacks(updateTimeTask);
                    currentTimeView.postDelayed(updateTimeTask, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up on first use, so the text can be set after onStop has dropped references.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        boolean startLater;
        // Expanding the refresh item's action view shows its progress; without the item the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        // The menu item may not exist yet: remember to start once the menu is created
        startProgressWhenReady = startLater;
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text is saved and restored even when no view is
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            // Invalid index or playlist changing: ignore
            return;
        }

        // playTrack also moves the list's current index before asking the service to play.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid row, with the row index as each item's ID. Download,
     * cancel and delete appear only for downloadable rows that are not live streams.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(DOWNLOAD_NOTIFY_MENU_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_QUIET_MENU_GROUP, index, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_MENU_GROUP, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index is set first so the list and adapter show the chosen row even if
            // nothing is sent to the service.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at this index or the service is not yet
        // known.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);

            // Start the service with the given track selection
            startService((intent));

            // Clearing the title view makes the next syncPlayerState re-read the now-playing
            // title.
            trackTitleView = null;
            // If not bound, binding with the same play intent sets serviceBinding and lets
            // onServiceConnected sync the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, stores it as "REPEAT_MODE" (for example
     * "ONE_TRACK") and shows the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String playerStatus) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if (playerStatus != null && playerStatus.length() > 0) {
            showToast(playerStatus);
        }
    }

    /**
     * Sets shuffle on both the local list and the service's list, which are one object when
     * matched, and stores it as "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String playerStatus) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                prefsEditor.commit();
            }
        }
        if (playerStatus != null && playerStatus.length() > 0) {
            showToast(playerStatus);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track when possible.
    private void applyPlaylistToService(Playlist loadedPlaylist) {
        // Adopts the loaded playlist as the service's own. If the service already holds a
        // different playlist object that does not match the loaded one, the method returns and
        // leaves the service alone. The track index is carried over when the service holds
        // another instance of the list. The service's player state is copied onto the loaded
        // playlist even when no track index is carried over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (audioServicePlaylist != loadedPlaylist) {
                    if (!audioServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // If the current track is at the same index, preserve it;
                    // otherwise, find it by item or URL
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 still holds its current item, so 3 is kept.
                    // If not, the item is looked up in the loaded list by identity and then by
                    // URI; when both fail the index is -1 and setCurrentIndex is skipped.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                                                  audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the loaded list even when the
                // service already held that same object.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no list in the service, the loaded one is handed over directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's outcomes: a loaded or expanded list replaces the shown one,
     * a missing save triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If there's no audioservice playlist, we can match a null playlist for
                // initial playlist load
                boolean matchesCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the list is swapped, so the shuffle mode carries over from the old
                // list.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio110934_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back at once; the expanded path skips this because
                    // its expansion was sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Hands the new list to the service when the service held nothing or a list
                    // matching the old one, even if applyPlaylistToService returned early.
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    // Resumes blinking when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio110934_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a loaded list was found.
                stopRefreshAnimation();
            } else if ("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.texasusa.Radio110934.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.fenvanix.texasusa.Radio110934.PlaylistManager.action.SAVE", null, this,
                            Radio110934_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110934_playlist.json");
        // The list travels through the manager's static slot; the intent carries only the file
        // name.
        Radio110934_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    void showTrackInfo(AudioItem item, StreamInfo apiResult) {
        // Cleared at once, so the spinner's cancel listener finds no task to cancel once a result
        // is in.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final AudioItem audioItem = item;
            // The dialog work is posted to the main handler, so the spinner is removed and the
            // info dialog opened on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // With no stream info, only the item's title is shown and the stream block is
                    // empty.
                    if (apiResult == null || apiResult == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is placed after a blank line: item "Station" with song
                        // "Tune" gives "Station", an empty line, then "Tune"; an empty song title
                        // leaves just "Station".
                        trackInfoTitle = (apiResult.getSongTitle().length() > 0) ?
                                audioItem.title + newline + newline + apiResult.getSongTitle() :
                                audioItem.title;
                        // Online when status is non-zero, followed on separate lines by current
                        // and unique listeners, peak and maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(apiResult.status != 0 ?
                                                  R.string.metadata_status_online :
                                                  R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                          apiResult.currentListeners,
                                          apiResult.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                          apiResult.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                          apiResult.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                          apiResult.bitrate);
                    }
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Walks the playlist on a background thread and brings each cached record in line with the
     * file on disk, the download rules and, when the service is known, the player's state.
     * isCancelled is checked on every row, and a true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio110934 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // For each item in playlist, get a cache item, set state appropriately
            // if we have any.
            if (activity.playlist != null && activity.audioCacheService != null) {
                Playlist playlist = activity.playlist;
                int count = playlist.size();

                // Without external storage every downloaded record fails the file check below and
                // is reset.
                boolean keepCached = NetworkState.isExternalStorageAvailable();
                boolean resumeQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentSourceIsPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() gives isSameAs a non-null target when the service is on
                    // another list.
                    AudioItem currentSourceItem =
                            currentSourceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean matchesCurrent = item.isSameAs(currentSourceItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone is unflagged.
                                // Example: downloaded with name "a.mp3" but no such file gives
                                // setItemDownloaded(url, false).
                                if (cacheItem.downloaded) {
                                    boolean valid =
                                            (keepCached &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = (keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only when downloads are allowed
                                // and the row is downloadable and not live. Rows left in PLAYING
                                // or STREAMING that are not the service's current item become
                                // STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentSourceIsPlaying || !matchesCurrent)) {
                                    activity.audioCacheService.setItemStatus(url,
                                                             CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (currentSourceIsPlaying) {
                                if (matchesCurrent) {
                                    // The current player's item takes its state directly from the player
                                    if (activity.audioService.isPlaying()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                activity.audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no service known, only the downloaded checks run.
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        url);
                                if (cacheItem.downloaded) {
                                    boolean valid = (keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    // Valid downloaded records and records not in the DOWNLOADED
                                    // state are skipped; every other record reaches the change
                                    // below.
                                    if (valid) {
                                        i++;
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        i++;
                                        continue;
                                    }
                                    boolean valid = (keepCached && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (valid) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (Boolean) changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
