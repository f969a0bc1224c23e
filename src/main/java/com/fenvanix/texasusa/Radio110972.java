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
 * Plays this radio playlist through the bound AudioService and offers per-track actions from a
 * context menu: info, ringtone, share and caching. The service is bound in onStart and unbound in
 * onStop. Playlist loading, expansion and saving run in the playlist manager service, which
 * reports back by local broadcast.
 */
public class Radio110972 extends AndromoActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The three request codes also name the kind of sound to set. Each one is passed to
     * requestPermissions and switched on again in onRequestPermissionsResult, and
     * WRITE_EXTERNAL_STORAGE_REQ_CODE stands for the phone ringtone. All three must differ from
     * CHANGE_SYSTEM_SETTINGS_REQ_CODE, which comes back through onActivityResult instead.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 1;
    /**
     * Like the first code, each value here doubles as a sound type: 2 is mapped to
     * RingtoneManager.TYPE_NOTIFICATION and 3 to TYPE_ALARM, both in setRingtoneWithPermission and
     * in onRequestPermissionsResult. Both switches must change together, or a granted permission
     * would set the wrong kind of sound.
     */
    private static final int NOTIFICATION_SOUND_REQ_CODE = 2;
    private static final int ALARM_SOUND_REQ_CODE = 3;
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened.
     * onActivityResult ignores resultCode and asks canWriteSettings again, so the decision rests
     * on the actual setting whatever result code that screen returns.
     */
    private static final int CHANGE_SYSTEM_SETTINGS_REQ_CODE = 50;

    private static boolean loggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Preferences:
    private static final String
            PLAYLIST_MODE           = "PLAYLIST_MODE",
            REPEAT_MODE             = "REPEAT_MODE";

    /**
     * A value of -1 means not looked up yet; onCreate fills it in.
     */
    int accentColor = -1;
    /**
     * Holds the last vibrant swatch colour. It is set only when onToolbarSwatchReady receives a
     * value other than -1, and is then painted as the background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * The text last passed to setTitleText. It is saved under StatusText and put back on the title
     * in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Both stay -1 except while a permission or settings prompt is in flight, and every outcome
     * sets them back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index for the pending ringtone-type request. onRequestPermissionsResult and
     * onActivityResult read it because neither the permission request code nor the settings result
     * carries the track; only the sound type travels with them.
     */
    private int pendingTrackIndex = -1;

    /**
     * The playlist the list and controls work on. It can be swapped for the service's own instance
     * in onServiceConnected, or for a freshly loaded or expanded one in PlaylistManagerReceiver,
     * and refreshList hands each new value to the adapter. PlaylistCacheTask also reads it from
     * its worker thread.
     */
    private Playlist          playlist;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so they only see broadcasts sent through the same LocalBroadcastManager inside
     * this app. It must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item with needRefresh set.
     * updateRefreshFlag expands its action view to show progress, and hideRefreshMenu collapses it
     * again.
     */
    private MenuItem refreshItem;
    /**
     * Looked up only in resetPosition, which runs when a Stopped state arrives, and nulled in
     * onStop. Until it is set, progressUpdater and the POSITION_CHANGED handler take their
     * branches that update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText. A null value also tells syncPlaybackUi to fetch the
     * now-playing text from the service, which is why onStop and playTrack clear it.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText. Besides showing the time, its message queue carries
     * the repeating progressUpdater, so removeCallbacks on this view is what stops the one-second
     * tick.
     */
    private TextView currentTimeView;
    /**
     * Each button is looked up in onCreate and given this activity as click listener.
     * updatePlayPauseButtons looks play and pause up again if they were not found then.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Phase of the blinker. With false, the next tick hides the time and sets true; the tick after
     * that shows it and sets false. Starting from false, a blink therefore begins by hiding the
     * time.
     */
    private boolean titleBlinkOn = false;

    private final Handler handler = new Handler();    // used by showTrackInfo() and the Tasks
    private boolean        initialAutoPlay;            // start playback after playlist is initially loaded
    private boolean        configurationChanging;

    // Runtime state variables:
    boolean showingTrackInfo;
    /**
     * The track info fields survive recreation through the instance state bundle. setTrackInfo
     * fills them, and onPrepareDialog shows each one only when it is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. showTrackInfo resets it to 0 for
     * each new track, onSaveInstanceState captures the live offset, and onPrepareDialog posts it
     * back onto the view.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is saved across recreation so the fetch can be
     * restarted.
     */
    AudioItem pendingTrack;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from the bundle and compared with a track's uri by isNewBadHtml. A null value lets
     * any non-null uri count as new.
     */
    volatile String lastBadHtml;

    /**
     * Set when the cache connection is made and used both on the main thread and by
     * PlaylistCacheTask on its worker thread. Where it is null, the download, download-and-play
     * and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheServiceHolder cacheCallback;
    /**
     * True from the cache connection until onServiceDisconnected or onStop. onStart binds only
     * while it is false, and onStop unbinds only while it is true, so bind and unbind stay paired.
     */
    private boolean cacheBound;
    /**
     * Decides whether the refresh item stays in the options menu. It is saved across recreation.
     */
    private boolean                   needRefresh;              // if refresh button on options menu is required
    /**
     * The track list, found in onCreate. Several handlers call getAdapter on it without a null
     * check, so the layout must provide it before any of them can run.
     */
    protected RecyclerView recyclerView;
    /**
     * Drives the list. refreshList scrolls it to the saved listIndex, and savePlaybackState reads
     * the first completely visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A new task is started on every cache service connection and cancelled in onStop, so only the
     * most recent one is kept here.
     */
    private PlaylistCacheTask      cacheTask;

    /**
     * Created together with dialog 2. Until then it is null, and onPrepareDialog and
     * onSaveInstanceState skip their work on it.
     */
    private View trackInfoView;
    /**
     * Fallback colour, kept until applyTheme finds one.
     */
    private int textColor = -536870913;
    /**
     * Worked out in applyTheme: it starts as textColor and becomes the toolbar theme's secondary
     * colour when that theme resolves.
     */
    private int tintColor = -536870913;
    /**
     * Saved as StartProgressWhenActionReady, so a refresh progress requested before the menu
     * existed survives recreation.
     */
    private boolean progressPending;        // if indeterminate progress setting is pending
    /**
     * Read from PodcastPreferences on every onStart, so a changed preference is picked up after
     * returning to this screen.
     */
    private PlayerType preferredMode = PlayerType.STREAM;
    private Toast toast = null;
    private PlaylistManagerReceiver      playlistReceiver;
    /**
     * True when the resource arrays need expansion. It picks the loading path in onCreate, makes
     * onRestart refresh the playlist and onStop save it, and it is saved across recreation as
     * PlaylistIsExpandable.
     */
    private boolean                      playlistExpandable;
    private SetRingtoneReceiver  ringtoneReceiver;
    // Audio service support variables:
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true only from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding is set before each bindService and cleared only in onStop together with
     * serviceBound; onStart checks both so a second bind is never issued while one is pending or
     * live.
     */
    private boolean              serviceBound = false;
    private boolean              serviceBinding = false;
    /**
     * The service taken from the binder. It can be null, so every use checks it first. onStop
     * leaves this reference in place and only onDestroy drops it.
     */
    private AudioService         audioService;
    /**
     * These flags gate both the matching context-menu entries and the actions in
     * onContextItemSelected, so an action whose flag is false is ignored even if its group id
     * arrives.
     */
    private boolean              ringtoneAllowed = false;
    private boolean              notificationAllowed = false;
    private boolean              alarmAllowed = false;
    private boolean              shareAllowed = true;
    private boolean              shareVisible = true;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;              // starting playlist position, or -1

    // Audio Service binder:
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on every connection made by bindService from onStart or playTrack, so the UI and
        // the playlist hand-over below are redone after each restart.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder's serviceRef can yield null; audioService is then null and each later
            // step in this method is skipped by its own check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Get info on whatever is currently playing:
            syncPlaybackUi();

            // Brings back the blinking time display when reconnecting to a service that is paused
            // on this playlist.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // While the playlist is still loading this block is skipped. PlaylistManagerReceiver
            // later calls updateServicePlaylist and refreshList, which cover the hand-over and the
            // pending auto-play once the playlist arrives.
            if (playlist != null && audioService != null) {

                Playlist       servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours. When the service
                // holds the same playlist, its instance is adopted so the activity and the service
                // share one current index and state. A different playlist in the service is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is set on the service wherever this activity hands it a
                        // playlist, and the same value goes out as PLAYER_TYPE in this activity's
                        // play intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service our playlist:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the first-launch auto-play.
                // Both flags are cleared so refreshList does not start playback a second time.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                    return;
                }

                if (initialAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }

        }   // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops. audioService keeps its last reference, and with serviceBound
            // false onStop skips unbindService for this connection.
            serviceBound = false;
        }

    };  // end ServiceConnection()

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache is selected before its contents are loaded.
            cacheService.selectCache("audio_cache.dat");
            // PlaylistCacheTask checks the entries loaded here, so the task is started only after
            // this call.
            cacheService.loadCache("Radio110972_cache.dat");
            // A fresh task per connection, since an AsyncTask can be executed only once. The
            // activity reference is set before execute because doInBackground reads it at once.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio110972.this;
            cacheTask.execute();

        }   // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The callback holder is dropped together with the connection.
            cacheBound = false;
            cacheCallback = null;
        }

    };  // end ServiceConnection()

    // Toggles the current time display while playback is paused:
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips visibility, so the time shows on every other tick. stopBlinking makes it
        // visible again.
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked the view up.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 means there is none, and it is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                // With a seek bar, both the bar and the text follow the position, and the next
                // tick is posted on the bar.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // Here pos is -1, which is passed to the seek bar as is while the text
                        // shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);    // this repeats the tick
                    }
                    return;
                }

                // Without a seek bar only the text is updated. setCurrentTimeText has just looked
                // currentTimeView up, and the next tick is posted on that view.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);    // this repeats the tick
                }
            }

        }   // end run()
    };  // end Runnable()

    /**
     * Builds the listening to text.
     *
     * @param    item    active audio item
     * @return    the "Listening to ..." text
     */
    private String buildListeningText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // A non-empty title starts the text even without album, artist or year. The uri is
            // then appended only when hasLink is true, not merely because a uri exists.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    // For example, title "Song" with album "A" and year "1999" gives "Song (A,
                    // 1999)". With only an artist it gives "Song (artist)".
                    title +=  " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // An item with a uri gets it appended after a space. With no title at all, the uri
                // stands alone.
                if (item.hasLink()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        // With a null item or no text, the result is still the listening_to template, with an
        // empty argument.
        return getString(R.string.listening_to, nowPlaying);

    }   // end buildListeningText()

    /**
     * Requests permission if required and does the ringtone or ringtone-like operation.
     *
     * @param type              one of the request types (WRITE_EXTERNAL_STORAGE_REQ_CODE,
     *                          NOTIFICATION_SOUND_REQ_CODE, or ALARM_SOUND_REQ_CODE)
     * @param trackIndex        index of selected track
     */
    private void setRingtoneWithPermission(int type, final int trackIndex)
    {
        // These are stored first because the rationale dialog and onRequestPermissionsResult learn
        // the type and the track only through these fields. A value of -1 in either means no
        // request is in flight.
        pendingRequestType = type;      // used when re-entering onRequestPermissionResult()
        pendingTrackIndex = trackIndex;

        // Check to see if we have permission to write external storage:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation? Yes, if returns true
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio110972.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:   // fall-through
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }

                        }   // end onClick()
                    },  // end DialogInterface.OnClickListener
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {    // if explanation not needed:

                // No rationale is needed, so the system prompt is shown at once with the sound
                // type as request code; onRequestPermissionsResult continues from there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }   // end if explanation not needed
            // Nothing more happens here. The sound is set from onRequestPermissionsResult once the
            // user answers.
            return;
        }

        // We have permission, so we can do it right away:
        switch (type) {
            case WRITE_EXTERNAL_STORAGE_REQ_CODE:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_REQ_CODE:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_REQ_CODE:
                setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            // An unknown type sets nothing, but the pending fields are still cleared below.
            default:
                break;
        }

        pendingRequestType = -1;     // we were responding to our own request; no longer active
        pendingTrackIndex = -1;

    }   // end setRingtoneWithPermission()

    /**
     * Asks Radio110972_PlaylistManager to load the playlist from its json file, passing the file
     * name and a maximum age. The answer arrives as PLAYLIST_LOADED, which installs the playlist,
     * or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist to build
     * one.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {

        Intent intent = new Intent("com.fenvanix.texasusa.Radio110972.PlaylistManager.action.LOAD",
                null, this, Radio110972_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110972_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

    }

    /**
     * Info tasks may report back off the main thread, so the dialogs are switched through the
     * handler. The pending task and track are cleared first so that a later cancel or onDestroy
     * leaves the finished task alone.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog appears. The fields
                    // are filled before showDialog because onPrepareDialog reads them.
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;       // reset scroll position to top
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }   // end showTrackInfo()

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE. getShuffleMode reads that stored name
     * first, so it wins over a playlist's own mode whenever playlists are built later. The toast
     * appears only for a non-empty text; the options-menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist   servicePlaylist;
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
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the change synchronously on the calling thread.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }

    }   // end setShuffleMode()

    /**
     * Same pattern as setShuffleMode, except that the service receives the mode through
     * setRepeatMode. Playlists loaded or expanded later still start with repeat OFF, because
     * PlaylistManagerReceiver sets it on each one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }

    }   // end setRepeatMode()

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. item must be non-null, since its
     * title and description are read without a check.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {

        String shoutcast;
        // This is an identity comparison: only the shared StreamInfo.empty() instance counts as
        // having no stream data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {

            // The platform line separator joins both the title lines and the five status lines. In
            // the status block, any non-zero status reads as online and only 0 as offline, and
            // each count is formatted into its own string resource.
            final String eol = System.getProperty("line.separator");

            // The track title includes the stream name (unless none):
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + eol + eol + streamInfo.getSongTitle() : item.title;

            // Builds five lines: online status, current and unique listeners, peak, maximum and
            // bitrate. They are joined by the platform line separator, with none after the last
            // line.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            // Without stream data the title is the item's alone, and the empty shoutcast text
            // makes onPrepareDialog hide that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        // Only the description comes from the item.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }   // end setTrackInfo()

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back key or outside touch, where neither button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For example, a service playing another playlist gives playing true but isPlaylistPlaying
     * false, so the play button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while the service is playing this playlist. Exactly one of
        // play and pause is visible.
        boolean showingPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }   // end updatePlayPauseButtons()

    /**
     * The cache service turns the cached file name into a path, and whether that file exists on
     * disk decides the answer.
     */
    private boolean cachedFileExists(String path) {
        // False for a null or empty path, or when the cache service is not bound.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * A uri equal to lastBadHtml returns false, so onPrepareDialog skips the stream query for that
     * uri and opens the dialog without stream details.
     */
    private boolean isNewBadHtml(String badHtml) {
        // A null uri never counts as new.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * First step for a ringtone-type action when system settings cannot be written. OK opens the
     * system screen, the answer returns through onActivityResult, and that calls
     * setRingtoneWithPermission, which may then ask for storage permission too.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {

        pendingRequestType = type;      // used when re-entering onActivityResult()
        pendingTrackIndex = trackIndex;

        // Changing system settings needs explicit permission from the user:
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package. The
                                // answer returns to onActivityResult as
                                // CHANGE_SYSTEM_SETTINGS_REQ_CODE.
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQ_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:   // fall-through
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }   // end onClick()
                },  // end DialogInterface.OnClickListener
                // called if back button is hit:
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }   // end requestWriteSettingsPermission()

    /**
     * Carries the service's current track over to a new playlist and hands that playlist to the
     * service. A service with no playlist simply receives it; a service on an unrelated playlist
     * is left alone by the early return below.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {

        // Update the audio service if it is connected:
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds this exact object, no index needs carrying over.
                // Otherwise a service on an unrelated playlist is left untouched and keeps its own
                // playlist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist:
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. For example, index 3 holding that item sets 3 on the new list;
                    // otherwise the item is searched by identity, then by uri, and a miss gives
                    // -1.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copies the service's playback state so the list rows show the same state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, already held this object, or held a
            // matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }

    }   // end updateServicePlaylist()

    private void showToast(String statusText) {

        if (statusText != null && statusText.length() > 0) {
            // A single Toast is reused so quick successive messages replace each other instead of
            // queueing up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }

    }   // end showToast()

    private void applyTheme(int color) {
        // A value of -1 means no colour was given. The toolbar theme's colour is used instead, or
        // textColor stays as it was if the theme attribute is missing.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, resId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // tintColor starts as textColor and is replaced by the theme's secondary colour, computed
        // against textColor, when the toolbar theme resolves.
        tintColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, resId), textColor);
        }

        // Only the play, pause and stop icons and the title and time texts are recoloured here; no
        // other view is touched.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints every opaque pixel of the icon in textColor, keeping only the icon's
            // shape.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }   // end applyTheme()

    /**
     * Sets the ringtone for the given position in the track list.
     *
     * @param position      position in track list
     * @param type          ringtone type
     */
    private void setRingtoneFor(int position, int type) {

        // The checks run in order: storage mounted, a playlist, a valid item, not a live stream,
        // and phone capability (for the ringtone type only).
        if ("mounted".equals(android.os.Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();

                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {

                        // SetRingtoneService does the work and reports back with a RINGTONE_SET or
                        // ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }

        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }

    }   // end setRingtoneFor()

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }   // end setCurrentTimeText()

    /**
     * Starts the track at trackIndex through the service. The whole playlist is handed over first
     * so the service's index refers to the same list, then a play intent carrying TRACK_INDEX is
     * sent, and finally the controls are refreshed or a bind is started.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The current index moves even if nothing is played below.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so recyclerView must exist. An index outside the
        // adapter plays nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            // Copy the current list into our service:
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Built from the service's own play action and class, so the same intent can also
            // serve as the bind intent below.
            Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play_intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
            startService(play_intent);

            // Clearing titleView makes syncPlaybackUi take the now-playing text from the service
            // again, because it only sets the title while titleView is null.
            titleView = null;

            // The play intent doubles as the bind intent. onServiceConnected syncs the UI once
            // connected, so the sync below is skipped.
            if ( ! serviceBound) {
                serviceBinding = true;
                bindService(play_intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound, so the controls are refreshed right away instead of waiting for a
            // connection.
            syncPlaybackUi();

        }   // end if item && service

    }   // end playTrack()

    private void setTitleText(String title) {

        // Remembered for the instance state and for comparison with the no-track message.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager type to the name shown in the toasts of setRingtoneFor, for example
     * TYPE_NOTIFICATION to the notification_sound string.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    // Any other type throws. Callers only pass the three RingtoneManager types.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns the Radio event action name.
     *
     * @return name
     */
    private static String getRadioEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.fenvanix.texasusa.Radio110972.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio110972_PlaylistManager.class);

        // The builder gets the same path, load mode, owner and repeat OFF as the resource-built
        // playlist in onCreate, and the shuffle mode from getShuffleMode, but no tracks yet.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio110972/radio_playlist_481928_504518_110972";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager service takes the fresh playlist from this static hand-off. It then expands
        // the tracks from the four resource arrays and saves the result to the json file.
        Radio110972_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110972_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110972_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110972_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110972_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110972_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        updateRefreshFlag();

    }   // end expandPlaylist()

    /**
     * Attaches the playlist to the list view, restores the list position and starts
     * any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener and the radio row layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110972));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Per-activity preferences, written by savePlaybackState. The position defaults to 0 when
        // nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a connected service. onServiceConnected runs the
        // same test, so whichever of the two sees both first starts playback and clears the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on some other playlist. A service paused on this same playlist stays
                // paused so the user can resume it.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the intent's track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!initialAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same test as above, applied to the first-launch auto-play of track 0.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both exist; until then initialAutoPlay stays set for the other
            // caller.
            initialAutoPlay = false;
        }

    }   // end refreshList()

    private SharedPreferences getPrefs() {

        // A named preferences file, separate from the per-activity preferences that hold the list
        // position.
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Context.MODE_PRIVATE);

    }   // end getPrefs()

    /**
     * Returns the shuffle mode.
     *
     * @return  the playlist mode (defaults to SEQUENTIAL)
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode    mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }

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

    }   // end getShuffleMode()

    /**
     * Writes the list position read back by refreshList and, when a playlist exists, its playback
     * state name and current index, all to this activity's own preferences. It runs on every
     * onPause and before the refresh item rebuilds the playlist.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // When no row is completely visible, the position is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {      // if no item is completely visible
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

                }   // end if editor
            }   // end if prefs

        }

    }   // end savePlaybackState()

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());

    }   // end isPlaylistPlaying()

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Left visible after stopping, since the blinker may have hidden it.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }   // end canWriteSettings()

    /**
     * Returns true if phone service exists, else false.
     *
     * @return true if phone service exists
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so ringtones are blocked only
        // on devices that report PHONE_TYPE_NONE.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }   // end hasPhoneService()

    /**
     * Shows progress on the refresh menu item, or marks it as pending until the menu exists.
     */
    private void updateRefreshFlag() {

        // Before the options menu exists, the request is remembered, and onCreateOptionsMenu
        // applies it.
        if (refreshItem != null) {
            // Expanding the action view is what shows the progress on the refresh item.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }   // end updateRefreshFlag()

    /**
     * The only place seekBar is looked up. Both the bar and the time text return to zero.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the progress shown on the refresh menu item.
     */
    private void hideRefreshMenu() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later menu creation shows no progress.
        progressPending = false;

    }   // end hideRefreshMenu()

    /**
     * Syncs the UI with the state of the audio service.
     */
    private void syncPlaybackUi() {

        // Nothing changes while the service holds another playlist, so the controls keep whatever
        // they last showed.
        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.isActive()) {

                // The title comes from the service only while titleView is unset, which is after
                // onStop or playTrack cleared it. Otherwise the NOW_PLAYING_TEXT_CHANGED broadcast
                // keeps it current.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single tick loop running when this method is called
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);    // this starts the tick
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }

    }   // end syncPlaybackUi()

    private void savePlaylist() {

        Intent intent = new Intent("com.fenvanix.texasusa.Radio110972.PlaylistManager.action.SAVE",
                null, this, Radio110972_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110972_playlist.json");

        // The manager service reads the playlist from this static hand-off, so it must be set
        // before startService.
        Radio110972_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }   // end savePlaylist()

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Called when a playlist item view is clicked/tapped.
     *
     * @param index index of clicked item
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getRadioEventName();
        getActivityTitleForAnalytics();

    }   // end onItemClick()

    /**
     * Called to add customized entries to the context menu.
     *
     * @param menu  a context menu
     * @param index index of specific item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index adds no entries and no header, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids select the action in onContextItemSelected, and the item id carries the
            // track index: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
            // share. Track info is offered only for an existing item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires phone capability, matching the check in setRingtoneFor.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // File entries appear only for a downloadable, non-live item: group 11 downloads and
        // plays, 12 downloads, 13 cancels a download, 19 deletes the cached file.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete);
        }

    }   // end onCreateContextMenu()

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics; the type below is the constant "Radio".
        return getString(R.string.Radio110972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Names of the classes that count as this activity's parents, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQ_CODE) {
            if (canWriteSettings()) {
                // Resumes the interrupted flow. With settings access granted, it may now go on to
                // ask for storage permission. Both pending values must still be set, so a prompt
                // that was cancelled ends here.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass receives every result, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }   // end onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }   // end onBackPressed()

    @Override
    public void onClick(View v) {

        if (v != null) {

            Intent intent;
            switch (v.getId()) {

                // Plays from the playlist's current index. Unlike playTrack this neither binds nor
                // refreshes the controls; those are left to AudioServiceReceiver.
                case R.id.play: {
                    if (audioService != null) {

                        // Copy the current list into the service:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays from the playlist's current index, or from 0 without a playlist.
                        // PLAYER_TYPE 3 matches the playerType set on the service.
                        play_intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        play_intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        startService(play_intent);

                        getRadioEventName();
                        getActivityTitleForAnalytics();
                    }   // end if service
                    break;
                }   // end case play

                // Pause and stop use the service's own action strings, so they need a connected
                // service and do nothing without one.
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // While the service holds this playlist, it moves to the previous track.
                    // Otherwise only the list's cursor moves and nothing plays.
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {

                        playlist.previous();
                        // The list is redrawn so the moved cursor shows in the rows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }   // end case prev

                case R.id.next: {
                    // Same split as prev: the service skips ahead, or else only the list's cursor
                    // advances.
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    break;
                }   // end case next

                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
                // with a toast naming the new state.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));

                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
                    // counts as OFF, so a tap sets ONE_TRACK on the service alone.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    }   // end switch
                    break;
                }

                default:
                    break;

            }   // end switch
        }   // end if
    }   // end onClick()

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        AudioItem   item;
        // The item id is the track index set in onCreateContextMenu. An id of -1 leaves the item
        // to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {

                case 6: {   // track info

                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingTrack is read when dialog 3 is prepared, and that step starts
                            // the fetch.
                            pendingTrack = item;
                            // onPrepareDialog for dialog 3 reads pendingTrack and starts the
                            // matching info task; the progress dialog stays up until showTrackInfo
                            // removes it.
                            showDialog(3);
                        }
                    }

                    break;
                }   // end case track info

                // Groups 14 and 15 both play the track at the index.
                case 14:
                case 15: {  // play
                    playTrack(index);

                    getRadioEventName();
                    getActivityTitleForAnalytics();

                    break;
                }   // end case play

                case 1:     // ringtone
                    if (ringtoneAllowed) {
                        // Settings access is needed first. Without it the write-settings prompt
                        // runs, and onActivityResult resumes here with the same type and index.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_REQ_CODE, index);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQ_CODE, index);
                        }
                    }   // end if ringtoneAllowed

                    break;

                case 2:     // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_SOUND_REQ_CODE, index);

                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQ_CODE, index);
                        }
                    }   // end if notificationAllowed

                    break;

                case 3:     // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_SOUND_REQ_CODE, index);

                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQ_CODE, index);
                        }
                    }   // end if alarmAllowed

                    break;

                case 4:     // share
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {

                                // The share text describes the chosen item, not what the service
                                // is currently playing.
                                String listeningTo = buildListeningText(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }   // end if shareAllowed

                    break;

                case 16:    // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and purge act only when the service holds this playlist and
                        // the track at index is playable.
                        if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause_intent);

                        }
                    }

                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop_intent);

                        }
                    }

                    break;

                case 18:    // purge
                    if (audioService != null && playlist != null) {
                        boolean refreshedPlaylist = false;

                        // On the service's own playlist, playback is stopped before the stored
                        // progress is reset to 0. On another playlist only the progress is reset,
                        // and only if the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // The service's position is reset first, then the stored progress for
                            // this uri goes back to 0 if the cache service is bound.
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            refreshedPlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshedPlaylist = true;
                        }

                        // The rows are redrawn only when something was reset.
                        if (refreshedPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 12:    // download
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null
                        && item.isDownloadable()
                        && ! item.type.isLiveStream()) {

                           // A bound cache service queues the download directly. Otherwise a
                           // DOWNLOAD intent starts the cache service to do it, with auto-play
                           // off.
                           if (cacheService != null) {
                               cacheService.enqueueDownload(item.uri);
                           } else {
                               Intent cacheDownloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null,
                                       getApplicationContext(), AudioCacheService.class);

                               cacheDownloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                               cacheDownloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                               startService(cacheDownloadIntent);
                           }
                        }
                    }   // end if playlist

                    break;

                case 13:    // cancel download
                    // Acts only with a bound cache service; an unbound one leaves the download
                    // running.
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }   // end if playlist && cacheService

                    break;

                case 19:    // delete cached file
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        // Unlike download, deletion is offered for any existing item. A bound
                        // cache service deletes directly, otherwise a DELETE intent starts
                        // AudioCacheService to do it.
                        if (item != null) {

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheDeleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheDeleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                                startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;

                case 11:    // download and play
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null
                        && item.isDownloadable()
                        && ! item.type.isLiveStream()) {

                            // This PendingIntent is handed to the cache service as the auto-play
                            // action. It starts AudioService at this track, and it carries a
                            // second PendingIntent that reloads the saved playlist. Each one gets
                            // its own request code from RequestCodes.next(), so the two are never
                            // matched as the same PendingIntent.
                            int pendingRequestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Uses the PLAY action string and AudioService.class directly, so the
                            // intent can be built while audioService is null.
                            Intent playServiceIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playServiceIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
                            playServiceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playServiceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playServiceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio110972_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio110972_PlaylistManager.createLoadIntent(this,
                                    "Radio110972_playlist.json");
                            playServiceIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingRequestId, playServiceIntent, 0);
                            // Without the PendingIntent there is nothing to auto-play, so no
                            // download is started.
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            if (cacheService != null) {
                                // A bound cache service takes the PendingIntent directly;
                                // otherwise it travels as AUTOPLAY_INTENT, with AUTOPLAY true, in
                                // a DOWNLOAD intent that starts the cache service.
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheDownloadAndPlay_intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadAndPlay_intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", item.uri);
                                cacheDownloadAndPlay_intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                cacheDownloadAndPlay_intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheDownloadAndPlay_intent);
                            }

                            getRadioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }   // end if playlist

                    break;

                // Unknown group ids go to the superclass, which decides the handled result.
                default: handled = super.onContextItemSelected(menuItem);
                    break;
            }   // end switch
        }   // end if id performed
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;

    }   // end onContextItemSelected()

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get a manager for local broadcasts:
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110972_activity_title);

        // Inflate and show basic radio controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All three buttons share this activity's onClick, which switches on the view id.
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

        // Create the list view:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Assumes the layout always has R.id.recycler, since the view is used without a null
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Whether track info is being shown or fetched:
        boolean trackInfoPending;
        // These keys must match the ones written in onSaveInstanceState.
        if (icicle != null) {
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = icicle.getString("LastBad7Html");

            // A saved pendingTrack means a fetch was interrupted by the recreation, which also
            // counts as track info pending.
            pendingTrack = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");

            // Scroll position for track info dialog:
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The intent's AutoPlayTrack applies only to a fresh creation; after recreation it is
            // -1, so a track already started is not started again.
            autoPlayTrack = (icicle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play happens only on a fresh launch. A recreation, or a launch from the
        // notification, leaves the service doing whatever it was doing.
        initialAutoPlay = icicle == null && ! fromNotification;

        // While the manager service is loading or expanding, its broadcast delivers the playlist,
        // so none is built here.
        if ( ! Radio110972_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio110972_track_types,
                    R.array.Radio110972_track_files);

            if (playlistExpandable) {
                // An expandable playlist can be rebuilt, so the refresh item is kept in the
                // options menu.
                needRefresh = true;

                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While track info is showing or
                // being fetched, the limit passed is 0 instead.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // A playlist that needs no expansion is built from the resource arrays at once,
                // with repeat off and the activity class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio110972/radio_playlist_481928_504518_110972";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio110972_track_files,
                        R.array.Radio110972_track_titles,
                        R.array.Radio110972_track_descriptions,
                        R.array.Radio110972_track_types);

                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // During onCreate the service is not yet connected, so this only sets the adapter
                // and scroll position; onServiceConnected later handles any auto-play.
                refreshList();
            }

        } else {
            // After a recreation, playlistExpandable and needRefresh were restored from the
            // bundle. Only a fresh start recomputes them.
            if (icicle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio110972_track_types,
                        R.array.Radio110972_track_files);
            }

            // If we're in the middle of expansion, update the refresh flag:
            if (Radio110972_PlaylistManager.isExpanding(this)) {
               updateRefreshFlag();
            }

        }   // end if this is NOT already loading or expanding else it is

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Called last so the inflated controls exist. The -1 takes the colour from the toolbar
        // theme.
        applyTheme(-1);

    }   // end onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the platform calls this once per id, then reuses the dialog and calls
        // onPrepareDialog before each show until removeDialog discards it. Id 2 is the track info,
        // id 3 the progress shown while it is fetched.
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Either way of closing clears the flag, so the scroll offset is no longer
                        // saved and onCreate stops passing 0 as the playlist's maximum age.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled. The dialog is then removed so the
                        // next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept in the action bar with a share icon while shareVisible holds, and
        // removed otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. Progress that was requested
        // earlier is applied now that the item exists.
        if (needRefresh) {
            // The found item is stored so updateRefreshFlag and hideRefreshMenu can reach it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshFlag();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // An unfinished info fetch is cancelled so its result never reaches a destroyed activity.
        if (pendingTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
            // onPostExecute.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        // The binding was released in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();

    }   // end onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // While the service is active its now-playing text is shared, even if it belongs
                // to another playlist; otherwise the playlist's current item is described. For
                // example, text "Song" and a linked item give listening_to filled with "Song",
                // then a space and the item's uri.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    // The no-track message is not shared as a title. The current item's uri is
                    // still appended when present.
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildListeningText(playlist.getCurrentItem());
                }
                // With nothing to share, the template is filled with the app name instead.
                String listeningTo = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives these items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent only to a connected service, but the item counts as handled
                    // either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playback state:
        savePlaybackState();

        configurationChanging = false;
    }   // end onPause()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section below, artist, album, year, shoutcast and description, shows its heading,
        // divider line and text together when its field is non-empty and hides all three
        // otherwise.
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set, which showTrackInfo does
            // before calling showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is restored only inside the description section, so a
                        // track without a description always opens at the top.
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after layout has measured the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Preparing dialog 3 starts the fetch for pendingTrack, and the result opens dialog 2
            // through showTrackInfo.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise the dialog opens with no stream details.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        StreamInfoTask.ResultListener listener = new Radio110972$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing the shared empty instance makes setTrackInfo take its no-stream
                    // branch.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrack = item;
                TrackInfoCallback listener = new Radio110972$16(this, item);
                // Assets are read from the app's asset files. Everything else goes through
                // RemoteInfoTask with the item's uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A null
                        // or empty folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed, which lands in the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Both are cleared so cancelling the dialog or onDestroy no longer targets
                        // this failed task.
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            // Show what we know without the file's metadata:
                            handler.post(new Radio110972$17(this, item));
                        }
                        return;
                    }
                }
                // Every item that is not an asset, live streams excepted, is read by
                // RemoteInfoTask from its uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending track there is nothing to fetch. The progress dialog is dismissed on
            // a later message, after the current show has finished, with a failure toast.
            if (handler != null) {
                handler.post(new Radio110972$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQ_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code carries only the sound type, so the track comes from
                    // pendingTrackIndex, saved before the request.
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }   // end case WRITE_EXTERNAL_STORAGE_REQ_CODE

            // The notification and alarm codes follow the same pattern with their own
            // RingtoneManager types. A denied or cancelled request sets nothing.
            case NOTIFICATION_SOUND_REQ_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }   // end case NOTIFICATION_SOUND_REQ_CODE

            case ALARM_SOUND_REQ_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }   // end case ALARM_SOUND_REQ_CODE

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }   // end switch()

        // Cleared after every result, including codes that were handed to the superclass.
        pendingRequestType = -1;     // we were responding to our own request; no longer active
        pendingTrackIndex = -1;

    }   // end onRequestPermissionsResult()

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status redoes the expansion,
        // and a SAVED one reloads the file if it is older than 24 hours.
        if (playlistExpandable) {

            // Ads are refreshed on restart only on this expandable path.
            AdManager.refreshAds();

            PlaylistStatus status = Radio110972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }

    }   // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }   // end onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running, which onCreate reads as track info pending.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Always written, so a null lastBadHtml is restored as null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise onCreate restores
        // the default of 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }   // end onSaveInstanceState()

    @Override
    protected void onStart() {

        super.onStart();

        // Refreshed on every start so a changed player preference is seen after returning to this
        // screen.
        preferredMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while one is still pending. playTrack sets
        // it too.
        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            // Bind to the audio service:
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if ( ! cacheBound) {
            // Each new cache connection starts a fresh PlaylistCacheTask, so cache states are
            // checked again after every return to this screen.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver takes local broadcasts only and is registered once per start. onStop
        // unregisters it and nulls the field, so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }   // end if need to register

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }   // end if need to register

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }   // end if need to register

        // audioService keeps its last reference after onStop, so this may refresh the UI before
        // the new binding connects.
        syncPlaybackUi();

    }   // end onStart()

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written back to its file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && !Radio110972_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If there's an active task, halt it:
        if (cacheTask != null) {
            // Cancelling makes the scan loop stop at its next isCancelled check and keeps
            // onPostExecute from redrawing the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Clearing serviceBinding too lets the next onStart bind again.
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

        // Nulled so both views are looked up again after a restart, and so that syncPlaybackUi
        // sets the title afresh.
        titleView = null;
        seekBar = null;

        // Stops the one-second tick; stopBlinking below then leaves the time visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // Clears progressPending too, so an options menu built after this start shows no refresh
        // progress unless a new request is made.
        hideRefreshMenu();

    }   // end onStop()

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryColor) {

        // A vibrant colour of -1 means none, so the controls keep their background.
        // complementaryColor still goes through applyTheme, where -1 falls back to the theme.
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyTheme(complementaryColor);

    }   // end onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler list and contentAdLayout,
        // which onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives both outcomes from SetRingtoneService; neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }   // end class SetRingtoneReceiver

    /**
     * Applies the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so the service is compared
                // against the old playlist. A service with no playlist counts as a match.
                boolean currentMatchesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Every new playlist gets repeat OFF and the shuffle mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot. A null there leaves the current
                // playlist and controls as they were.
                Playlist loadedPlaylist = Radio110972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated before refreshList so that refreshList's auto-play
                    // test already sees the new playlist in the service.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // Only a loaded playlist is written back here. An expanded one was already
                    // saved by the manager, as requested through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // A service that matched the old playlist, or had none, is pointed at the new
                    // object even where updateServicePlaylist returned early.
                    if (currentMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Resumes the blinking time when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // We couldn't find one, so create one:
                expandPlaylist();

            } else if ("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as for a loaded playlist, but without saving, syncing the
                // controls or blinking.
                boolean currentMatchesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio110972_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (currentMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Expansion is over, so the refresh progress stops even if no playlist arrived.
                hideRefreshMenu();

            } else {

                if ("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // (nothing to do)
                } else if ("com.fenvanix.texasusa.Radio110972.PlaylistManager.broadcast.ERROR".equals(action)) {

                    String statusString = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // An unknown status name makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                // Only an expansion error stops the refresh progress. Load and
                                // save errors change nothing.
                                hideRefreshMenu();
                                break;

                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                        }
                    }
                }
            }

        }

    }   // end class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }   // end onReceive()

    }   // end inner class AudioCacheServiceReceiver

    /**
     * Follows the audio service's broadcasts, only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Return unless this is for our audio playlist
            if (! isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);

                // A null or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            // The title takes the service's now-playing text as soon as
                            // preparation starts.
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and resets the position to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // Stopped resets the seek bar and the time, and shows the play button.
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear text, but only if we aren't showing a No Track message:
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    case Playing:
                        // syncPlaybackUi also restarts the one-second position tick.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The time display keeps blinking until Preparing, Playing or Stopped
                        // calls stopBlinking.
                        startBlinking();
                        break;

                    default:
                        break;

                }   // end switch

                // Redraws the rows after any state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Either way the time text shows the new position; the bar moves only once
                // resetPosition has looked it up.
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows as 0:00.
                    int pos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // An empty text shows the no-track message. While the service is stopped, any
                    // other text is blanked unless the title already shows that message, so a
                    // title cleared by the Stopped state stays clear.
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped: keep the status text cleared
                    nowPlaying = "";
                }

                setTitleText(nowPlaying);

            } else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // (nothing to do)

            } else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the title; a missing message leaves the
                    // title unchanged.
                    setTitleText(errorMessage);
                }

            }   // end if error

        }   // end onReceive()

    }   // end class AudioServiceReceiver

    /**
     * Brings the cache state of the playlist items in line with the files and the audio service.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads this activity's fields from a worker
         * thread.
         */
        Radio110972 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // The worker thread reads the activity's fields directly, so a playlist swapped on the
            // main thread during the scan is seen as it stands at each read.
            Playlist playlist = activity.playlist;
            boolean refreshList = false;

            if (playlist != null && activity.cacheService != null) {

                // Whether the cache storage is available and downloading is allowed.
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                // Both are read once, before the scan, and hold for every item.
                boolean mayDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean currentMatchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, no item is current, so the
                    // current-item update below never runs.
                    AudioItem currentItem = currentMatchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); i ++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String path = item.uri;
                            boolean pathIsCurrent = item.isSameAs(currentItem);

                            // Entries missing from the cache skip these checks but can still get
                            // the current-state update below.
                            if (activity.cacheService.hasItem(path)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                // A pinned entry stays marked as downloaded only while caching is
                                // allowed and its file exists.
                                if (cacheItem.downloaded) {
                                    // The pinned file is gone or not usable:
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        refreshList = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded entry is marked downloaded again if its file is
                                    // usable, or reset to NONE if not. The list is redrawn either
                                    // way.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A DOWNLOADED entry with its file present is turned into
                                        // a pinned one.
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }   // end if pinned else item IS downloaded

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only when downloads are
                                // allowed and the item is downloadable and not live.
                                if (mayDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                       && (! currentMatchesPlaylist || ! pathIsCurrent)) {

                                    // Only the service's current item may stay playing or
                                    // streaming. Any other entry in either state is set to
                                    // STOPPED.
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }

                            }   // end if item is in cache

                            // Ensure that the current state is also reflected in the cache
                            if (currentMatchesPlaylist && pathIsCurrent) {

                                CacheItem.CacheState newState;
                                // Playing and streaming gives STREAMING, playing otherwise gives
                                // PLAYING, and paused gives PAUSED. For example, a paused service
                                // sets PAUSED on its current entry and marks the list for a
                                // redraw.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // entry is left as it is.
                                    if (!activity.audioService.isPaused()) {
                                        // continue also skips setting refreshList for this entry.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(path, newState);
                                refreshList = true;

                            }   // end if current item

                        }   // end if item non-null

                    }
                } else {    // if service not connected

                    // Without the service there is no current item, so only pinned and downloaded
                    // entries are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i ++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String path = item.uri;

                            if (activity.cacheService.hasItem(path)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                // A pinned entry with a usable file is skipped unchanged;
                                // otherwise it loses the downloaded mark.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(path, false);

                                } else {
                                    // Entries neither pinned nor DOWNLOADED are skipped without a
                                    // redraw.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the changes above, so the list is
                                // marked for a redraw.
                                refreshList = true;

                            }   // end if item is in cache

                        }   // end if item non-null

                    }

                }   // end if service connected else not

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for onPostExecute, which casts it back and unboxes it.
            return Boolean.valueOf(refreshList);
        }   // end doInBackground()

        @Override
        protected final void onCancelled() {
        }   // end onCancelled()

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // Runs on the main thread after the scan. The list is redrawn only when some entry
            // changed and the task was not cancelled.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // The redraw lets each row show the cache state just written.
                    adapter.notifyDataSetChanged();
                }
            }
        }   // end onPostExecute()

    }   // end class PlaylistCacheTask

}   // end class Radio110972
