/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, skip and per-track menu actions to a bound audio playback service and
 * an audio cache service. onStart binds both services and registers three local broadcast
 * receivers; onStop saves the playlist, cancels the cache sync task, unbinds the services and
 * unregisters the receivers, so the service fields are only live between those two calls. When the
 * playback service connects, the activity either adopts the service's matching playlist or hands
 * over its own, then may auto-play. Expandable playlists are loaded, expanded and saved through a
 * playlist manager service that reports back by broadcast; other playlists are built here from
 * resource arrays. Track info, ringtone setting behind write-settings and storage permissions, and
 * sharing run through dialogs, permission callbacks and background tasks that share the
 * request-code and track-info fields below.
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
 * Show audio playlist
 */
public class Radio110955 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sTrackingEnabled = true;
    /**
     * Helper used to check whether the parent activity is reachable
     */
    private static AndromoActivity.NavigationHelper sNavigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background color of the music controls
     */
    private int mControlsBackgroundColor;
    /**
     * Current status text
     */
    private String mCurrentStatusText;
    /**
     * Audio Service object
     */
    private AudioService mService;
    /**
     * Broadcast receiver for AudioService
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Whether bound to cache service
     */
    private boolean mCacheSvcBound;
    /**
     * Audio cache service
     */
    private AudioCacheService mCacheSvc;
    /**
     * Broadcast receiver for SetRingtoneService
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Broadcast receiver for PlaylistManager
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Local Broadcast Manager
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Task for syncing the cache
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to reach the dialog's text and scroll views. It stays null until that dialog has been
     * created once, and both readers check for null before using it.
     */
    private View mTrackInfoLayout;  // container for track info widgets
    /**
     * Read from the dialog's scroll view in onSaveInstanceState, restored in onCreate with a
     * default of 0, and applied by a posted scrollTo in onPrepareDialog. Each path that shows
     * fresh track info resets it to 0, so a new track always opens at the top.
     */
    int mTrackInfoScrollY;           // scroll position of text in track info scroll view
    /**
     * These six strings are filled by the track-info callbacks, saved and restored across
     * recreation, and shown by onPrepareDialog. That method hides each section whose string is
     * null or empty, so an empty string here means "no such section" rather than blank text.
     */
    String mTrackInfoTitle;         // cached title text for track info
    String mTrackInfoAlbum;         // cached album text for track info
    String mTrackInfoArtist;        // cached artist text for track info
    String mTrackInfoYear;          // cached year text for track info
    String mTrackInfoShoutcast;     // cached shoutcast info text for track info
    String mTrackInfoDescription;   // cached description text for track info
    /**
     * Non-null while a track-info lookup is requested or running. onContextItemSelected sets it
     * before showing dialog 3, onPrepareDialog reads it to start the task, and the success,
     * failure and cancel paths and onDestroy clear it. It is saved as a parcelable, so a recreated
     * activity marks a track-info fetch as pending in onCreate.
     */
    AudioItem mInfoItem;       // audio item to get track info for
    /**
     * Holds the running lookup task so the progress dialog's cancel handler and onDestroy can
     * cancel it. Each completion callback and the failure path set it back to null.
     */
    TrackInfoTask mInfoTask;        // background task reading track info
    /**
     * hasNewHtml compares a stream URI against this value, and it is saved and restored with
     * instance state. Declared volatile, so a write on one thread is visible to reads on any
     * other.
     */
    volatile String mBadHtml;       // last value that failed a track info lookup
    /**
     * Chooses how the playlist is obtained. When true, it goes through the playlist manager: load
     * on create, save on stop, reload or expand on restart. When false, onCreate builds it
     * straight from resource arrays.
     */
    private boolean mFullPlaylist;      // true if playlist is expandable
    /**
     * Set in onCreate only on a fresh start that did not come from a notification. The first
     * auto-play check in the service connection or refreshList clears it, whether or not a track
     * was actually started.
     */
    private boolean mAutoPlayFirstTime;  // auto-play first track on first run
    /**
     * Set true when the framework asks to retain state across a configuration change, and set
     * false again in every onPause.
     */
    private boolean mQuitting;          // true while retaining instance for a configuration change
    /**
     * Created in onCreate before any playlist exists. refreshList attaches the adapter later, and
     * the service connection, receivers and click handlers reach the adapter through this view.
     */
    protected RecyclerView mRecycler;          // the Recycler view
    /**
     * Also used by savePosition to read the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager mLayoutMgr; // Recycler's layout manager
    /**
     * Captured in onCreateOptionsMenu only when mNeedRefreshAction is set, and null otherwise.
     * showRefreshAction and hideRefreshAction act on it directly when it exists.
     */
    private MenuItem mRefreshAction;    // menu action for refresh
    /**
     * Set by showRefreshAction when no menu item exists yet, so onCreateOptionsMenu can start the
     * progress once the item appears. It is saved and restored across recreation.
     */
    private boolean mShowProgress;      // true if should show progress action when possible
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists, set in
     * onCreate or restored from saved state.
     */
    private boolean mNeedRefreshAction;  // true if playlist can be expanded
    /**
     * True from the moment track info is ready until the results dialog's OK or cancel.
     * onPrepareDialog fills dialog 2 only while this is set. A restored true value makes onCreate
     * pass a maximum age of 0 when loading the playlist.
     */
    boolean mShowingTrackInfo;      // true if showing track info dialog
    /**
     * May be null until the playlist is built or loaded, and most handlers check for that. It is
     * replaced when the service holds a matching playlist, or when the playlist manager reports a
     * load or an expansion.
     */
    private Playlist mPlaylist;              // the audio playlist
    private CacheServiceHolder mCacheInfo;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; every
     * other user skips it while it is null.
     */
    private SeekBar mSeekBar;           // seekbar for media playback
    /**
     * Found lazily by setTimeText. It is also the view the progress runnable posts itself on when
     * there is no seekbar, and the view onStop removes that runnable from.
     */
    private TextView mTimeCurrent;          // current time text label for media playback
    /**
     * Found lazily by setTitleText. playTrack and onStop set it to null, which also makes updateUi
     * fetch the service's now-playing text on its next call.
     */
    private TextView mTitle;   // current track title text view
    /**
     * These three buttons are looked up lazily from the inflated controls; onCreate attaches this
     * activity as their click listener.
     */
    private ImageButton mPlayButton;       // Play button
    private ImageButton mPauseButton;      // Pause button
    private ImageButton mStopButton;       // Stop button

    /**
     * App name resource, or -1 if not yet read
     */
    int mAccentColor = -1;
    /**
     * Request code for permission-related requests
     */
    private int mPermRequestCode = -1;
    /**
     * Existing index being modified in permission-related requests
     */
    private int mExistingIndex = -1;

    // player type
    private PlayerType mPlayerType = PlayerType.STREAM;
    // Toast is re-used for better performance
    private Toast mToast = null;
    // color for music control buttons and texts
    private int mTextColor = 0xDFFFFFFF;

    // accent color derived from the toolbar theme
    private int mControlsAccentColor = 0xDFFFFFFF;

    /**
     * Whether bound to the playback service
     */
    private boolean mBoundToPlaySvc = false;
    /**
     * Whether binding to the playback service has been requested
     */
    private boolean mShouldBindToPlaySvc = false;
    /**
     * Whether setting a track as ringtone is offered
     */
    private boolean ringtoneAllowed = false;
    /**
     * Whether setting a track as notification sound is offered
     */
    private boolean notificationAllowed = false;
    /**
     * Whether setting a track as alarm sound is offered
     */
    private boolean alarmAllowed = false;
    /**
     * Whether sharing a track is offered
     */
    private boolean shareAllowed = true;
    /**
     * Whether the Share menu item is shown
     */
    private boolean shareMenuEnabled = true;
    /**
     * Tracks visibility state of the time text during blinking
     */
    private boolean mBlinkShowing = false;
    /**
     * Handler for updating Activity views
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation
     */
    private int mRotation = -1;
    /**
     * Auto-play with given index?
     */
    private int mAutoPlay = -1;
    /**
     * Connection to the playback service. Its connected callback reconciles the activity's
     * playlist with the service's and runs any pending auto-play, so no auto-play happens before
     * the service is bound.
     */
    private ServiceConnection mPlaySvcCn = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef. The checks below still
            // allow mService to be null.
            mService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            mBoundToPlaySvc = true;
            // Runs before the playlist reconciliation below, so it reflects the service's state
            // against whatever playlist the activity held at connect time.
            updateUi();  // refresh the UI
            // if playback is paused, turn on blinking
            if(mService != null && isPlayingThisPlaylist() &&
                    mService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // check if audio service has a playlist
            if(mPlaylist != null && mService != null) {
                Playlist svcPlaylist = mService.getPlaylist();
                // If the service has a non-empty playlist that matches this one, the activity
                // adopts the service's instance and keeps its current track and state. If the
                // service has no playlist or an empty one, it is given this one. A non-empty
                // playlist that does not match is left untouched.
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    // there is a current playlist, so use it if possible
                    if(mPlaylist.matches(svcPlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made on it by either side show up in both.
                        mPlaylist = svcPlaylist;
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        // Refresh the list in case the playlist changed
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // audio service has no playlist, so give it ours
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                }
                // Auto-play never interrupts playback of this playlist: it is allowed only when
                // the service is stopped, or paused on a playlist that does not match. For
                // example, a service paused on this same playlist gives false, so the user's
                // paused position is kept.
                boolean canAutoPlay = mService.isStopped() || (mService.isPaused() && !mPlaylist.matches(mService.getPlaylist()));
                // An explicit track index from the launch intent takes priority over the first-run
                // auto-play of track 0. Both are consumed here, so a later reconnect does not
                // start playback again.
                if(mAutoPlay >= 0) {
                    if(canAutoPlay) {
                        playTrack(mAutoPlay);
                    }
                    mAutoPlay = -1;
                    mAutoPlayFirstTime = false;
                } else if(mAutoPlayFirstTime) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    mAutoPlayFirstTime = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; mService keeps its last value.
            mBoundToPlaySvc = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects and loads the cache, then starts a
     * CacheSyncTask that reconciles cache entries with the playlist; onStop cancels that task.
     */
    private ServiceConnection mCacheSvcCn = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mCacheSvc = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            mCacheSvcBound = true;
            // The shared cache file is selected, then this screen's cache data is loaded; both
            // happen before the sync task reads any entries.
            mCacheSvc.selectCache("audio_cache.dat");
            mCacheSvc.loadCache("Radio110955_cache.dat");
            mCacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so it must be given the activity
            // before execute().
            mCacheSyncTask.activity = Radio110955.this;
            mCacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheSvcBound = false;
            // A disconnect clears the bound flag, so the next onStart binds the cache service
            // again.
            mCacheInfo = null;
        }
    };
    /**
     * Blinker for blinking the time text while paused
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets visibility from the flag and then flips the flag, so the time text
            // alternates between visible and invisible. stopBlinking makes it visible again.
            if(mTimeCurrent != null) {
                mTimeCurrent.setVisibility(
                    mBlinkShowing ? View.VISIBLE : View.INVISIBLE);
                mBlinkShowing = !mBlinkShowing;
            }
        }
    });
    /**
     * Refreshes the seekbar and time text from the service position, then posts itself again one
     * second later only while the service is playing, so the loop ends on its own when playback
     * stops. updateUi starts the loop and onStop removes it from the time view.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(mService != null) {
                if(mSeekBar != null) {
                    int progress = mService.getPosition();
                    // A position of -1 means none is available. The seekbar is set to -1 as well
                    // and the text shows 0:00; any other value is formatted by TimeFormatter.
                    if(progress != -1) {
                        mSeekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        mSeekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if(mService.isPlaying())
                        mSeekBar.postDelayed(mProgressRunnable, 1000);
                } else {
                    // Without a seekbar only the time text is updated, and the next run is posted
                    // on the time view instead.
                    int progress = mService.getPosition();
                    if(progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if(mService.isPlaying())
                        mTimeCurrent.postDelayed(mProgressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Gets title description for sharing an item
     *
     * @param item audio item
     * @return description for use as title
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from only the non-empty parts, then appends the URI
        // when the item has a link. Without a title it uses the bare URI, and with neither it uses
        // an empty string. For example, title "Song", artist "A", no album and year "1999" gives
        // "Song (A, 1999)".
        String title = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            title = item.title;
            boolean artistOK = item.artist != null && item.artist.length() > 0;
            boolean albumOK = item.album != null && item.album.length() > 0;
            boolean yearOK = item.year != null && item.year.length() > 0;
            // The parentheses are added only when at least one of artist, album or year is
            // present; the comma placement depends on which part comes first.
            if(artistOK || albumOK || yearOK) {
                title += " (";
                if(artistOK) {
                    title += item.artist;
                    if(albumOK)
                        title += ", " + item.album;
                    if(yearOK)
                        title += ", " + item.year;
                } else if(albumOK) {
                    title += item.album;
                    if(yearOK)
                        title += ", " + item.year;
                } else if(yearOK) {
                    title += item.year;
                }
                title += ")";
            }

            // A linked item gets its URI after a space, so shared text carries the address as well
            // as the description.
            if(item.hasLink()) {
                if(title.length() > 0)
                    title += " ";
                title += item.uri;
            }
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        // The result is always wrapped in the listening_to format string, even when title is still
        // empty.
        return(getString(R.string.listening_to, title));
    }

    /**
     * Handle storage permission for a file
     *
     * @param requestCode request code
     * @param existingIndex index of existing file
     */
    private void handleStoragePermission(int requestCode, int existingIndex) {
        // Stores the request so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can continue it. Each path that finishes or abandons the flow resets
        // both values to -1.
        mPermRequestCode = requestCode;
        mExistingIndex = existingIndex;
        // There are three outcomes. If permission is already granted, the operation runs now. If
        // it was refused before, a rationale dialog is shown first. Otherwise the system prompt is
        // shown directly and onRequestPermissionsResult continues the flow.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // permission has been denied previously, show explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which for this call equals
                                        // requestCode.
                                        ActivityCompat.requestPermissions(Radio110955.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                mPermRequestCode);
                                        break;
                                    // Any answer other than OK abandons the request, the same as
                                    // cancelling the dialog.
                                    default:
                                        mPermRequestCode = -1;
                                        mExistingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPermRequestCode = -1;
                                mExistingIndex = -1;
                            }
                        });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission is granted, proceed with operation
            switch(requestCode) {
                // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the RingtoneManager
                // ringtone, notification and alarm types that getSoundTypeName accepts. Any other
                // code runs nothing.
                case 1:
                    setAsSound(existingIndex, 1);
                    break;
                case 2:
                    setAsSound(existingIndex, 2);
                    break;
                case 3:
                    setAsSound(existingIndex, 4);
                    break;
                default:
                    break;
            }
            // The state is reset after a direct grant too, since no permission callback will
            // follow.
            mPermRequestCode = -1;
            mExistingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio110955_playlist.json, passing maxAge as the
     * maximum-age extra in milliseconds. Callers pass one day, 24*60*60*1000 = 86,400,000, or 0.
     * The outcome comes back to PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent(
                "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.LOAD",
                null, this,
                Radio110955_PlaylistManager.class);
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110955_playlist.json");
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Finishes a live-stream lookup with its metadata, or with StreamInfo.empty(). It clears the
     * pending task state, then posts to mHandler, which was created with the activity on the main
     * thread, to replace the progress dialog with the results dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        mInfoTask = null;
        mInfoItem = null;
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // With real metadata, the title becomes the item title, a blank line, then the
                    // song title, or just the item title when the song title is empty. The
                    // shoutcast section lists status, current and unique listeners, peak, max and
                    // bitrate, one per line.
                    if(info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        mTrackInfoTitle = (info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() : item.title);
                        // Any non-zero status counts as online.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        mTrackInfoTitle = item.title;
                    }
                    mTrackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the playlist shuffle mode and saves it
     *
     * @param mode    shuffle mode
     * @param message message to show, or null
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both this playlist and the service's, which can be separate objects,
        // then stores it under PLAYLIST_MODE, where getPlaylistMode reads it back first. The toast
        // appears only for a non-empty message.
        if(mPlaylist != null)
            mPlaylist.shuffleMode = mode;
        Playlist svcPlaylist = null;
        if(mService != null)
            svcPlaylist = mService.getPlaylist();
        if(svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode and saves it
     *
     * @param mode    repeat mode
     * @param message message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through setRepeatMode while the local playlist field is set
        // directly; the mode is also stored under REPEAT_MODE in the same preferences file.
        if(mService != null)
            mService.setRepeatMode(mode);
        if(mPlaylist != null)
            mPlaylist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks whether the value differs from the last one whose track info
     * lookup failed.
     *
     * @param html value to check
     * @return {@code true} if the calling code should proceed with a request
     */
    private boolean hasNewHtml(String html) {
        // Null never counts as new. Any other string counts as new unless it equals mBadHtml, so
        // while mBadHtml is null every non-null URI passes.
        return(html != null && !html.equals(mBadHtml));
    }

    /**
     * Shows a confirmation dialog
     *
     * @param message       Message to show
     * @param listener      The onClick handler to handle positive and negative responses
     * @param cancelHandler The cancel handler
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelHandler) {
        // The same listener handles both buttons, so it must switch on which: BUTTON_POSITIVE
        // proceeds and anything else is treated as a refusal. The cancel handler covers dismissal
        // without a button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Update the playback controls
     *
     * @param isPlaying whether playback is occurring, used as a hint
     */
    private void updateControls(boolean isPlaying) {
        // set the play and pause buttons
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // The hint is combined with isPlayingThisPlaylist, so while the service plays another
        // playlist this screen shows Play. When both buttons exist, exactly one of Play and Pause
        // is visible.
        if(mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if(mPlayButton != null) {
            if(playing)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }
        if(mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(mPauseButton != null) {
            if(playing)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package. The result returns to onActivityResult under request code 50, which continues to
     * the storage step if the permission is now granted.
     */
    private void requestWriteSettings(final int requestCode, final int existingIndex) {
        mPermRequestCode = requestCode;
        mExistingIndex = existingIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The intent targets the system write-settings page scoped to this
                                // package through its package: URI.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                mPermRequestCode = -1;
                                mExistingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermRequestCode = -1;
                        mExistingIndex = -1;
                    }
                });
    }

    /**
     * Gives the service the given playlist, positioned on the track the service is playing
     *
     * @param playlist the playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands the given playlist to the service, first copying the service's current track and
        // playback state onto it when the two playlists match. If the service holds a playlist
        // that does not match, it returns without any change. If the service holds no playlist,
        // the new one is handed over unchanged.
        if(mService != null && playlist != null) {
            Playlist svcPlaylist = mService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.prepare();
                if(svcPlaylist != playlist) {
                    if(!svcPlaylist.matches(playlist))
                        return;
                    // position the playlist to the same track being played in the service
                    int svcTrack = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first by item and then by URI. For example, after an expansion the
                    // service index 5 may point to another track; if indexOf finds the playing
                    // track at 7, the new playlist is positioned at 7.
                    if(svcTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrack), mService.getCurrentItem())) {
                        AudioItem audioItem = mService.getCurrentItem();
                        if(audioItem != null) {
                            svcTrack = playlist.indexOf(audioItem);
                            if(svcTrack == -1)
                                svcTrack = playlist.indexOf(audioItem.uri);
                        } else {
                            svcTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if(playlist.isValidIndex(svcTrack))
                        playlist.setCurrentIndex(svcTrack);
                }
                // The playback state is copied even when both references are the same instance.
                playlist.playbackState = mService.getPlaybackState();
            }
            // now update the service with the playlist
            mService.setPlaylist(playlist);
            mService.playerType = 3;
        }
    }

    /**
     * Show a toast
     *
     * @param message the message to show
     */
    private void showToast(String message) {
        // One Toast object is reused and only its text changes, so each new message replaces the
        // text of the one being shown. Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            // re-use the Toast object
            if(mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Apply theme to the activity
     *
     * @param swatchColor swatch color, or -1 to get color from the toolbar theme
     */
    private void applyTheme(int swatchColor) {
        // A swatch of -1 means the color is derived: the foreground color for the toolbar theme's
        // color, or the current mTextColor when no toolbar theme attribute resolves. Any other
        // value is used as given.
        if(swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, themeId));
            else
                swatchColor = mTextColor;
            mTextColor = swatchColor;
        } else {
            mTextColor = swatchColor;
        }
        // The accent is a secondary color computed from the same theme and the chosen text color,
        // falling back to the text color itself without a theme.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            mControlsAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, themeId), mTextColor);
        else
            mControlsAccentColor = mTextColor;
        // Play, pause, stop, title and time views are tinted; any view missing from the layout is
        // skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(mTextColor);
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(mTextColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null)
            imageView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set a track as the ringtone, notification sound, or alarm sound for device
     *
     * @param index     index of track in playlist
     * @param soundType sound type (RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
     */
    private void setAsSound(int index, int soundType) {
        // Checks run in this order: external storage mounted, a playlist present, a valid item,
        // not a live stream, and a ringtone only on a phone. Each failed check shows its own long
        // toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
        // and the sound type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(mPlaylist != null) {
                AudioItem item = null;
                if(mPlaylist.isValidIndex(index))
                    item = mPlaylist.getItem(index);
                if(item != null) {
                    // Live streams are refused for every sound type; the toast names the type
                    // through getSoundTypeName.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if(!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // set ringtone on device without phone not supported
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService; its RINGTONE_SET and ERROR
                        // broadcasts reach SetRingtoneReceiver.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        svcIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the time text
     *
     * @param timeText text to show as time
     */
    private void setTimeText(String timeText) {
        // The view is looked up on first use and cached, so calls made before the controls are
        // inflated do nothing.
        if(mTimeCurrent == null) {
            mTimeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if(mTimeCurrent != null) {
            mTimeCurrent.setText(timeText);
        }
    }

    /**
     * Plays a track
     *
     * @param position track position
     */
    private void playTrack(int position) {
        // Moves the local index first, then takes the item from the adapter at the same position.
        // Needs mRecycler from onCreate. When mService is null, only the local index changes and
        // nothing is sent.
        if(mPlaylist != null)
            mPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem)adapter.getItem(position);
        if(item != null) {
            if(mService != null) {
                // The service receives this playlist before the play action, so the TRACK_INDEX
                // extra refers to positions in this list.
                mService.setPlaylist(mPlaylist);
                mService.playerType = 3;
                mService.setAutoPlay(false);
                Intent svcIntent = new Intent(mService.getPlayAction(),
                        null, this, mService.getClass());
                svcIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                startService(svcIntent);
                // Clearing mTitle makes updateUi fetch the new track's now-playing text instead of
                // keeping the old one.
                mTitle = null;
                // When not bound, for example after onStop unbound while mService kept its value,
                // the play intent is also used to bind, and the connection callback then refreshes
                // the UI.
                if(!mBoundToPlaySvc) {
                    mShouldBindToPlaySvc = true;
                    bindService(svcIntent, mPlaySvcCn, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();  // refresh the UI
                }
            }
        }
    }

    /**
     * Sets the current track title
     *
     * @param text track title, or empty string if not playing
     */
    private void setTitleText(String text) {
        // The text is stored first, so it survives recreation and the Stopped and now-playing
        // handlers can compare against it even when the view is missing.
        mCurrentStatusText = text;
        if(mTitle == null) {
            mTitle = (TextView)findViewById(R.id.track_title);
        }
        if(mTitle != null) {
            mTitle.setText(text);
        }
    }

    /**
     * Returns the name of a sound type
     *
     * @param type sound type (RingtoneManager.TYPE_RINGTONE,
     *             RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
     * @return name of type
     */
    private String getSoundTypeName(int type) {
        // Throws IllegalArgumentException for any value other than the three RingtoneManager
        // types. The permission paths in this class only pass 1, 2 or 4.
        int nameId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(getString(nameId));
    }

    /**
     * Turns on blinking of the time text
     */
    private void startBlinking() {
        if(mBlinker != null)
            mBlinker.start();
    }

    /**
     * Turns off blinking of the time text and shows it
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up; when it runs, the text is forced
        // visible so it cannot stay hidden mid-blink.
        if(mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if a cached file exists on storage
     *
     * @param fileName name of the cached file
     * @return {@code true} if the file exists
     */
    private boolean cacheFileExists(String fileName) {
        // Returns false without a cache service or with a null or empty name, so getItemPath is
        // only reached with a usable name and a bound service.
        return(mCacheSvc != null && fileName != null && fileName.length() > 0 &&
                new File(mCacheSvc.getItemPath(fileName)).exists());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource doubles as the analytics title.
        return(getString(R.string.Radio110955_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Radio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity classes come from a string array resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material".
        return(sNavigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings starts the settings screen with. If write-settings
        // is now granted and a request is pending, the flow continues into the storage permission
        // step with the saved code and index. Otherwise the pending request is dropped. The
        // superclass still sees every result afterward.
        if(requestCode == 50) {
            // check current state of Write Settings permission
            if(canWriteSettings()) {
                if(mPermRequestCode != -1 && mExistingIndex != -1)
                    handleStoragePermission(mPermRequestCode, mExistingIndex);
            } else {
                // clear list selection and request code
                mPermRequestCode = -1;
                mExistingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes control buttons by view id. Play, pause and stop go to the service as intents
        // addressed to its own class with its action strings; prev and next depend on whether the
        // service is playing this playlist.
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play) {
            // Play hands over this playlist and sends its current index, or 0 without a playlist,
            // so the service plays this playlist's current track even if it was on another
            // playlist.
            if(mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.playerType = 3;
                Intent svcIntent = new Intent(mService.getPlayAction(),
                        null, this, mService.getClass());
                svcIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
                        3);
                startService(svcIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            // Pause and stop need a connected service and do nothing otherwise.
            if(mService != null) {
                Intent svcIntent = new Intent(mService.getPauseAction(),
                        null, this, mService.getClass());
                startService(svcIntent);
            }
        } else if(id == R.id.stop) {
            if(mService != null) {
                Intent svcIntent = new Intent(mService.getStopAction(),
                        null, this, mService.getClass());
                startService(svcIntent);
            }
        } else if(id == R.id.prev) {
            // While the service plays this playlist, the service changes the track. Otherwise only
            // the local index moves and the list redraws, without starting playback here.
            if(isPlayingThisPlaylist()) {
                Intent svcIntent = new Intent(mService.getPreviousAction(),
                        null, this, mService.getClass());
                startService(svcIntent);
            } else {
                if(mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent svcIntent = new Intent(mService.getNextAction(),
                        null, this, mService.getClass());
                startService(svcIntent);
            } else {
                if(mPlaylist != null) {
                    // MANUAL is the advance reason, as opposed to advancing when a track ends.
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL goes to SHUFFLE and anything else goes to
            // SEQUENTIAL, each with its own toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a null mode
            // counts as OFF. For example, the first tap on a fresh playlist selects ONE_TRACK.
            Playlist.RepeatMode mode = mPlaylist != null && mPlaylist.repeatMode != null ?
                    mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id carries the action, matching how
        // onCreateItemContextMenu adds items. An id of -1 means the item did not come from that
        // menu.
        int position = item.getItemId();
        if(position == -1) {
            // no list position, so pass it back up
            return(super.onContextItemSelected(item));
        }
        boolean logEvent = false;
        switch(item.getGroupId()) {
            // The three sound actions need write-settings first, then storage permission; each
            // does nothing unless its allowed flag is set.
            case 1:  // set as ringtone
                if(ringtoneAllowed) {
                    if(canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:  // set as notification sound
                if(notificationAllowed) {
                    if(canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:  // set as alarm sound
                if(alarmAllowed) {
                    if(canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:  // share item
                if(shareAllowed) {
                    // Builds a plain-text ACTION_SEND from describeItem; when the item or playlist
                    // is missing, a toast is shown and nothing is sent.
                    Intent shareIntent = null;
                    if(mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if(audioItem != null) {
                            String description = describeItem(audioItem);
                            if(description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, mAccentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6:  // audio info
                if(mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if(audioItem != null) {
                        mInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a pending play intent carrying the track index, playlist id, the manager's
            // action prefix, the title and a pending load intent, then hands it to the cache
            // service to fire once the download ends. Live streams and non-downloadable items are
            // skipped.
            case 11:  // download and play
                if(mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so a fresh code keeps this play
                        // intent apart from an earlier one for another track.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio110955_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        // The attached load intent lets the service reload this playlist from its
                        // saved file when it fires the play intent.
                        Intent loadIntent = Radio110955_PlaylistManager.createLoadIntent(this,
                                "Radio110955_playlist.json");
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent aborts with a toast, and nothing is downloaded.
                        if(playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly. When it is not bound, the same
                        // request goes out as a DOWNLOAD intent with the autoplay intent attached.
                        if(mCacheSvc != null) {
                            mCacheSvc.download(audioItem.uri, false, true, playPending);
                        } else {
                            Intent svcIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", playPending);
                            startService(svcIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            // Same checks as download-and-play, but the item is only queued, with no autoplay.
            case 12:  // queue download
                if(mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(mCacheSvc != null) {
                            mCacheSvc.enqueueDownload(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice is ignored.
            case 13:  // cancel download
                if(mPlaylist != null && mCacheSvc != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if(audioItem != null) {
                        mCacheSvc.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:  // play
            case 15:  // resume
                // Play and resume both go through playTrack, which also rebinds when needed.
                playTrack(position);
                logEvent = true;
                break;
            case 16:  // pause
                // Acts only when the service plays this playlist and the tapped row is the current
                // track; any other row is ignored.
                if(mService != null && mPlaylist != null) {
                    if(mPlaylist.matches(mService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(position)) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        Intent svcIntent = new Intent(mService.getPauseAction(),
                                null, this, mService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            case 17:  // stop
                if(mService != null && mPlaylist != null) {
                    if(mPlaylist.matches(mService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(position)) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        Intent svcIntent = new Intent(mService.getStopAction(),
                                null, this, mService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            case 18:  // reset
                // On the current track of a playlist the service is playing, the service position
                // is rewound and the saved progress is set to 0. On any other track only the saved
                // progress is set to 0, which needs the cache service. The list redraws when
                // either happened.
                if(mService != null && mPlaylist != null) {
                    boolean updateUI = false;
                    if(mPlaylist.matches(mService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(position)) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        mService.resetPosition();
                        if(mCacheSvc != null) {
                            mCacheSvc.setItemProgress(mPlaylist.getUri(position), 0);
                        }
                        updateUI = true;
                    } else if(mCacheSvc != null) {
                        mCacheSvc.setItemProgress(mPlaylist.getUri(position), 0);
                        updateUI = true;
                    }
                    if(updateUI) {
                        RecyclerView.Adapter adapter = mRecycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:  // delete download
                if(mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if(audioItem != null) {
                        if(mCacheSvc != null) {
                            mCacheSvc.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent svcIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            default:
                // menu item was not handled, so pass it back up
                return(super.onContextItemSelected(item));
        }

        // Only the download-and-play, play and resume actions set logEvent.
        if(logEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the receivers with it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110955_activity_title);

        // Inflates the radio controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout; if inflation returns null, the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if(controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }
        // set up click handlers
        if(mPlayButton == null) {
            // The buttons exist only after the stub above has been inflated, so these lookups must
            // follow it.
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if(mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if(mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        if(mStopButton == null) {
            mStopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(mStopButton != null)
            mStopButton.setOnClickListener(this);


        // The recycler and its layout manager are set up here, before any playlist exists;
        // refreshList attaches the adapter later.
        mRecycler = (RecyclerView)findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mLayoutMgr = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutMgr);

        // Read once; it is later passed to AppUtils.getAppName when building fallback share text.
        if(mAccentColor == -1)
            mAccentColor = AppUtils.getAccentColor(this);

        // see if there is saved instance state
        boolean initialTrackInfoFetch = false;
        // Restores track-info and UI flags under the same keys onSaveInstanceState writes. Either
        // an open results dialog or a pending lookup marks initialTrackInfoFetch, which affects
        // the playlist load below.
        if(savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            initialTrackInfoFetch = mShowingTrackInfo;
            // The key must match the one used in onSaveInstanceState exactly.
            mBadHtml = savedInstanceState.getString("LastBad7Html");
            mInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(mInfoItem != null)
                initialTrackInfoFetch = true;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mCurrentStatusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view right away, before the
            // service reconnects.
            if(mCurrentStatusText != null)
                setTitleText(mCurrentStatusText);

            mShowProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mFullPlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // intent may include track index for auto-play
        boolean isFromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // The auto-play index is read only on a fresh start, so a rotation does not replay the
            // launch track; -1 means none.
            mAutoPlay = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // First-run auto-play of track 0 applies only to a fresh start that did not come from a
        // notification.
        mAutoPlayFirstTime = savedInstanceState == null && !isFromNotification;

        // see if playlist should be loaded from manager
        if(!Radio110955_PlaylistManager.isLoading(this)) {
            // see how playlist is implemented
            mFullPlaylist = Playlist.isExpandable(this, R.array.Radio110955_track_types,
                    R.array.Radio110955_track_files);
            // When the manager is not already loading, an expandable playlist is loaded through
            // the manager; otherwise the playlist is built right here from resource arrays.
            if(mFullPlaylist) {
                // load saved playlist
                mNeedRefreshAction = true;
                // One day is 24*60*60*1000 = 86,400,000 ms. While track info is showing or being
                // fetched, 0 is passed instead.
                loadPlaylist(!mShowingTrackInfo && !initialTrackInfoFetch ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // build from XML and refresh UI
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same path, load mode, modes and owner as expandPlaylist, but attaches
                // the resource arrays so the playlist is built immediately. Repeat starts OFF and
                // shuffle comes from saved preferences.
                expander.path = "Radio110955/radio_playlist_481928_504518_110955";
                expander = expander.withResources(this, R.array.Radio110955_track_files, R.array.Radio110955_track_titles,
                        R.array.Radio110955_track_descriptions, R.array.Radio110955_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name names the owner, the same value expandPlaylist uses.
                expander.ownerClassName = getClass().getName();
                mPlaylist = expander.build();
                // refreshList attaches the adapter now. It can auto-play only if the service is
                // already connected; otherwise the service connection callback handles auto-play.
                refreshList();  // will auto-play if mAutoPlay was set
            }
        } else {
            // While a load is already running, the flags are recomputed only on a fresh start; a
            // recreated activity keeps the restored ones. The progress indicator resumes when an
            // expansion is in progress.
            if(savedInstanceState == null) {
                mNeedRefreshAction = mFullPlaylist = Playlist.isExpandable(this, R.array.Radio110955_track_types,
                        R.array.Radio110955_track_files);
            }
            if(Radio110955_PlaylistManager.isExpanding(this)) {
                // enable progress for expanding playlist
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            mRotation = display.getRotation();

        // -1 asks applyTheme to derive colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyTheme(-1);  // set initial theme
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;
        switch(id) {
            case 2:  // metadata results dialog
                factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children; both the OK button and cancel clear mShowingTrackInfo.
                mTrackInfoLayout = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:  // track info retrieval dialog
                // An indeterminate progress dialog. Cancelling it cancels a running lookup and
                // removes the dialog, so the next showDialog(3) creates it again and
                // onPrepareDialog starts a new task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(mInfoTask != null) {
                            mInfoTask.cancel(true);
                            mInfoTask = null;
                            mInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // populate the activity menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the Share item is forced into the toolbar with a share icon;
        // otherwise it is removed.
        if(shareMenuEnabled) {
            // set Share item to always show as action
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable playlists. Deferred progress
        // from showRefreshAction starts as soon as the item exists.
        if(mNeedRefreshAction) {
            mRefreshAction = menu.findItem(R.id.refresh);
            if(mShowProgress)
                showRefreshAction();
        } else {
            mRefreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Content ads load again into the same layout after a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup still running and drops the service reference; the services were
        // already unbound in onStop.
        if(mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mInfoItem = null;
        mService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle menu items
        boolean handled = true;
        switch(item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the manager replaces the
                // list.
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // handled stays false, so the superclass also sees the shuffle items after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items go to the superclass unchanged.
                if(mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if(mPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.share: {
                // handle a quick share when playing
                String title = "";
                // While the service is active, shares its now-playing text, unless that is the
                // no_track text, plus the current item's link. Otherwise it describes this
                // playlist's current item. The app-name message fills in when nothing else was
                // found.
                if(mService != null && mService.isActive()) {
                    title = mService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, title);
                    else
                        title = "";
                    AudioItem currentItem = mService.getCurrentItem();
                    if(currentItem != null && currentItem.hasLink()) {
                        if(title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                } else if(mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    title = describeItem(mPlaylist.getCurrentItem());
                }

                if(title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, mAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                // The stop item sends the service's stop action the same way the stop button does.
                if(mService != null) {
                    Intent svcIntent = new Intent(mService.getStopAction(),
                            null, this, mService.getClass());
                    startService(svcIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if(!handled) {
            // pass the item to the superclass
            handled = super.onOptionsItemSelected(item);
        }
        return(handled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the top visible row and the playback state every time the activity leaves the
        // foreground.
        savePosition();
        mQuitting = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View titleView = null;
        View lineView = null;
        TextView textView = null;

        switch(id) {
            case 2: {
                // Fills the results dialog from the cached strings. Each optional section (artist,
                // album, year, shoutcast, description) has a heading, a divider line and a text
                // view that are shown or hidden together.
                if(mShowingTrackInfo && mTrackInfoLayout != null) {
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    titleView = mTrackInfoLayout.findViewById(R.id.artist_heading);
                    lineView = mTrackInfoLayout.findViewById(R.id.artist_line);
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (titleView != null)
                            titleView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleView = mTrackInfoLayout.findViewById(R.id.album_heading);
                    lineView = mTrackInfoLayout.findViewById(R.id.album_line);
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (titleView != null)
                            titleView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleView = mTrackInfoLayout.findViewById(R.id.year_heading);
                    lineView = mTrackInfoLayout.findViewById(R.id.year_line);
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (titleView != null)
                            titleView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleView = mTrackInfoLayout.findViewById(R.id.shoutcast_heading);
                    lineView = mTrackInfoLayout.findViewById(R.id.shoutcast_line);
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (titleView != null)
                            titleView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    titleView = mTrackInfoLayout.findViewById(R.id.description_heading);
                    lineView = mTrackInfoLayout.findViewById(R.id.description_line);
                    textView = (TextView) mTrackInfoLayout.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (titleView != null)
                            titleView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) mTrackInfoLayout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null)
                            titleView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {  // track info retrieval dialog
                // A local copy, so the callbacks below keep the item after mInfoItem is cleared.
                final AudioItem infoItem = mInfoItem;    // cache the value
                if(infoItem != null) {
                    // The lookup is chosen by item type. Live streams use StreamInfoTask unless
                    // the URI matches the last failure. Assets are read through an
                    // AssetFileDescriptor. Anything else goes to RemoteInfoTask. Every route ends
                    // in the results dialog.
                    if(infoItem.type.isLiveStream()) {
                        // stream metadata lookup, unless this one failed before
                        if(hasNewHtml(infoItem.uri)) {
                            mInfoItem = infoItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio110955$15(this, infoItem));
                            mInfoTask = streamTask;
                            streamTask.execute(new String[] {infoItem.uri});
                        } else {
                            // A URI that failed before skips the lookup and shows the dialog with
                            // only the item's own fields.
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                        break;
                    }
                    mInfoItem = infoItem;
                    // callbacks shared by the asset and remote lookups
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            mInfoTask = null;
                            mInfoItem = null;
                            removeDialog(3);
                            // Lookup values are used when present and null falls back to the
                            // item's fields. An empty title also falls back, but an empty artist,
                            // album or year stays empty and so hides that section.
                            mTrackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                            mTrackInfoArtist = artist != null ? artist : infoItem.artist;
                            mTrackInfoAlbum = album != null ? album : infoItem.album;
                            mTrackInfoYear = year != null ? year : infoItem.year;
                            mTrackInfoShoutcast = "";
                            mTrackInfoDescription = infoItem.description;
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if(infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        mInfoTask = assetTask;
                        try {
                            // A playlist folder is prefixed to the asset path; for example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3".
                            String assetPath = infoItem.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if(folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch(IOException e) {
                            // If openFd fails, for example for a missing asset, the dialog shows
                            // the item's own fields, posted to the main thread.
                            e.printStackTrace();
                            mInfoTask = null;
                            mInfoItem = null;
                            if(mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        mTrackInfoTitle = infoItem.title;
                                        mTrackInfoArtist = infoItem.artist;
                                        mTrackInfoAlbum = infoItem.album;
                                        mTrackInfoYear = infoItem.year;
                                        mTrackInfoShoutcast = "";
                                        mTrackInfoDescription = infoItem.description;
                                        mTrackInfoScrollY = 0;
                                        mShowingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Non-asset, non-stream items are looked up remotely by URI with the same
                    // callback.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    mInfoTask = remoteTask;
                    remoteTask.execute(new String[] {infoItem.uri});
                } else {
                    // With no pending item the progress dialog is removed with a failure toast,
                    // posted until its preparation finishes.
                    if(mHandler != null) {
                        mHandler.post(new Radio110955$18(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // prepare for display of the menu
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes match handleStoragePermission. Codes 1, 2 and 3 continue with sound
        // types 1, 2 and 4 for the remembered index, but only if the first result is granted; a
        // denial or an empty result just ends the flow.
        switch(requestCode) {
            case 1: {  // ringtone
                // if request is cancelled, the result arrays are empty
                if(grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        // permission granted, so update ringtone
                        setAsSound(mExistingIndex, 1);
                    }
                }
                break;
            }
            case 2: {  // notification sound
                // if request is cancelled, the result arrays are empty
                if(grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        // permission granted, so update notification sound
                        setAsSound(mExistingIndex, 2);
                    }
                }
                break;
            }
            case 3: {  // alarm sound
                // if request is cancelled, the result arrays are empty
                if(grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        // permission granted, so update alarm sound
                        setAsSound(mExistingIndex, 4);
                    }
                }
                break;
            }
            default:
                // pass permission result up to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear permission request state
        mPermRequestCode = -1;
        mExistingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for manager-backed playlists. An expanded status expands again, a saved status
        // reloads the saved list with up to one day of age, and any other status does nothing.
        if(mFullPlaylist) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110955_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if(status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);  // use day old list
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // See onCreate() for state restoration
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass supplies the retained object.
        mQuitting = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the activity state
        super.onSaveInstanceState(outState);
        // The keys written here mirror those read in onCreate.
        if(mInfoItem != null)
            outState.putParcelable("GettingTrackInfo", mInfoItem);
        outState.putString("LastBad7Html", mBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll position is read only while the results dialog is showing; otherwise no
        // scroll key is written and onCreate falls back to 0.
        if(mShowingTrackInfo && mTrackInfoLayout != null) {
            final View scrollView = mTrackInfoLayout.findViewById(R.id.scrollview);
            if(scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mShowProgress);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mFullPlaylist);
        outState.putString("StatusText", mCurrentStatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // determine what player we use
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mShouldBindToPlaySvc marks a bind that was requested but has not connected yet, so
        // neither onStart nor playTrack binds twice. onStop clears both flags after unbinding.
        if(!mBoundToPlaySvc && !mShouldBindToPlaySvc) {
            mShouldBindToPlaySvc = true;
            Intent svcIntent = new Intent("com.fenvanix.texasusa.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE",
                    3);
            bindService(svcIntent, mPlaySvcCn, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already connected.
        if(!mCacheSvcBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheSvcCn, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so a repeated onStart never registers it twice.
        if(mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if(mAudioServiceReceiver != null)
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
        }
        if(mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if(mSetRingtoneReceiver != null)
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
        }
        if(mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if(mPlaylistManagerReceiver != null)
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
        }

        // Refreshes from the service if it is already connected; otherwise the connection callback
        // does it.
        updateUi();  // refresh the UI
    }

    @Override
    protected void onStop() {
        // Saves a manager-backed playlist unless a save is already running, then cancels the cache
        // sync task, unbinds the services and unregisters the receivers, resetting each field so
        // onStart can redo the work.
        super.onStop();
        if(mFullPlaylist) {
            if(!Radio110955_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if(mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if(mBoundToPlaySvc) {
            unbindService(mPlaySvcCn);
            mBoundToPlaySvc = mShouldBindToPlaySvc = false;
        }
        if(mCacheSvcBound) {
            unbindService(mCacheSvcCn);
            mCacheSvcBound = false;
        }

        if(mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if(mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if(mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Cleared so the views are looked up again, and the title refetched, after the next start.
        mTitle = null;
        mSeekBar = null;

        if(mTimeCurrent != null) {
            // Stops the one-second progress loop posted on the time view.
            mTimeCurrent.removeCallbacks(mProgressRunnable);
        }
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int controlsColor) {
        // update background color and button colors
        if(themeColor != -1) {
            mControlsBackgroundColor = themeColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(mControlsBackgroundColor);
        }
        applyTheme(controlsColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Called by list when the context menu for an item is created
        AudioItem infoItem;
        // Uses the group id for the action and the item id for the row position, which
        // onContextItemSelected reads back. An invalid position gets no menu items at all.
        if(!(mPlaylist == null || !mPlaylist.isValidIndex(itemPosition))) {
            infoItem = mPlaylist.getItem(itemPosition);
            if(infoItem != null) {
                menu.setHeaderTitle(infoItem.title);
                // add info item to menu to get file metadata
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on phone devices; download entries only for downloadable
            // items that are not live streams.
            if(ringtoneAllowed && isPhone())
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            if(infoItem != null && infoItem.isDownloadable() && !infoItem.type.isLiveStream()) {
                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        // Called by list view item click
        if(itemPosition < 0)
            return;

        // launch requested index
        playTrack(itemPosition);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // analytics support

    private static String getAnalyticsEvent() {
        // Yields "radio_event".
        return("Radio".toLowerCase() + "_event");
    }

    private void expandPlaylist() {
        // Puts a template playlist in the manager's shared slot, then asks the manager to expand
        // it from the track resource arrays and save the result. The PLAYLIST_EXPANDED broadcast
        // delivers the new list and hides the progress indicator started here.
        Intent svcIntent = new Intent(
                "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio110955_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110955/radio_playlist_481928_504518_110955";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The owner class name matches the one onCreate sets when it builds the list directly.
        expander.ownerClassName = getClass().getName();

        // save the playlist to a shared area accessible to the Service
        Radio110955_PlaylistManager.setCurrentPlaylist(expander.build());

        // list of audio files
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio110955_track_files);
        // list of titles for audio files
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio110955_track_titles);
        // list of descriptions for audio files
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio110955_track_descriptions);
        // list of track types
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio110955_track_types);
        // filename for local cache
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110955_playlist.json");
        // save after expanding
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);

        showRefreshAction();
    }

    private void refreshList() {
        // Attaches the adapter on the first call, or swaps the playlist into the existing one,
        // then scrolls to the saved top row. Pending auto-play runs only when the service is
        // already connected, with the same stopped-or-paused-elsewhere rule as the service
        // connection.
        if(mRecycler == null)
            return;

        if(mRecycler.getAdapter() == null) {
            mRecycler.setAdapter(new PlaylistAdapter(this, this,
                    this, mPlaylist,
                    R.layout.audio_list_row_radio110955));
        } else {
            // refresh the list in case the playlist changed
            PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // scroll to the top-most visible row
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // listIndex is written by savePosition; it defaults to row 0.
            int topRow = prefs.getInt("listIndex", 0);
            if(mLayoutMgr != null)
                mLayoutMgr.scrollToPosition(topRow);
        }

        // check if autoplay was set
        if(mPlaylist != null && mService != null) {
            if(mAutoPlay >= 0) {
                // play only if stopped, or paused on another playlist
                boolean playingThisList = mPlaylist.matches(mService.getPlaylist());
                if(mService.isStopped() ||
                        (mService.isPaused() && !playingThisList)) {
                    playTrack(mAutoPlay);
                }
                mAutoPlay = -1;
            } else {
                // Without an explicit index, first-run auto-play of track 0 runs only once.
                if(!mAutoPlayFirstTime)
                    return;
                // play only if stopped, or paused on another playlist
                boolean playingThisList = mPlaylist.matches(mService.getPlaylist());
                if(mService.isStopped() ||
                        (mService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            mAutoPlayFirstTime = false;
        }
    }

    /**
     * Gets saved state
     *
     * @return the state shared preferences
     */
    private SharedPreferences getPrefs() {
        // A fixed preferences file holds the shuffle and repeat modes, separate from
        // getPreferences, which stores the scroll row.
        return(getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Gets the playlist mode
     *
     * @return the playlist shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; otherwise the playlist's mode is used, then the service's,
        // then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if(mode == null) {
            if(mPlaylist != null)
                return(mPlaylist.shuffleMode);
            if(mService != null)
                return(mService.getShuffleMode());
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(mode);
    }

    private void savePosition() {
        if(mLayoutMgr != null) {
            // save the top-most visible row
            int topRow = mLayoutMgr.findFirstCompletelyVisibleItemPosition();
            if(topRow == RecyclerView.NO_POSITION)
                topRow = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", topRow);
                    if(mPlaylist != null) {
                        // The playback state and current index are saved only when a playlist
                        // exists.
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines if the service is playing this playlist
     *
     * @return {@code true} if the service's playlist matches this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // Uses matches rather than identity, so a separate but equivalent playlist object counts
        // as this playlist.
        return(mService != null && mPlaylist != null &&
                mPlaylist.matches(mService.getPlaylist()));
    }

    /**
     * Are system settings writable?
     *
     * @return {@code true} if system settings are writable
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no runtime write-settings grant, so it counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = android.provider.Settings.System.canWrite(this);
        return(result);
    }

    /**
     * Checks if device has a phone radio
     *
     * @return {@code true} if device can make phone calls
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone option is withheld only
        // when the device reports PHONE_TYPE_NONE.
        return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows progress on the refresh action, or remembers to do so once the
     * action is available.
     */
    private void showRefreshAction() {
        boolean isOK = true;
        // With the menu item available, progress shows at once and nothing is deferred; without
        // it, mShowProgress stays true so onCreateOptionsMenu can start it.
        if(mRefreshAction != null) {
            MenuItemCompat.expandActionView(mRefreshAction);
            isOK = false;
        }
        mShowProgress = isOK;
    }

    /**
     * Stops the progress on the refresh action.
     */
    private void hideRefreshAction() {
        if(mRefreshAction != null) {
            MenuItemCompat.collapseActionView(mRefreshAction);
        }
        // Also cancels any deferred start, even when there is no menu item.
        mShowProgress = false;
    }

    /**
     * Refresh the UI when connected to the AudioService. Updates the track title,
     * current time text, and playback control states.
     */
    private void updateUi() {
        // Does nothing unless the service plays this playlist. When the service is active, it
        // shows the title if the view is not cached, shows the position, and restarts the
        // one-second progress loop while playing. When the service is inactive, the time shows
        // 0:00. The buttons are updated either way.
        if(mService != null && isPlayingThisPlaylist()) {
            if(mService.isActive()) {
                if(mTitle == null)
                    setTitleText(mService.getNowPlayingText());
                int progress = mService.getPosition();
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if(mService.isPlaying() && mTimeCurrent != null) {
                    // Removing before posting keeps at most one pending run of the progress loop.
                    mTimeCurrent.removeCallbacks(mProgressRunnable);
                    mTimeCurrent.postDelayed(mProgressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(mService.isPlaying());
        }
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // Puts mPlaylist in the manager's shared slot, then asks the manager to write
        // Radio110955_playlist.json; the PLAYLIST_SAVED broadcast needs no further handling.
        Intent svcIntent = new Intent(
                "com.fenvanix.texasusa.Radio110955.PlaylistManager.action.SAVE",
                null, this,
                Radio110955_PlaylistManager.class);

        // filename for local cache
        svcIntent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110955_playlist.json");
        // save current playlist
        Radio110955_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(svcIntent);
    }

    /**
     * Broadcast receiver for state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this playlist, so playback
            // from another screen never changes these controls.
            if(!isPlayingThisPlaylist()) {
                // ignore broadcasts unless the service is playing this playlist
                return;
            }
            if("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                int playerValue = intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch(state) {
                    // Preparing shows the now-playing text and switches to Pause with the position
                    // at 0:00 before audio starts.
                    case Preparing:
                        if(mService != null)
                            setTitleText(mService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if(mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateUi();  // sets track title and play time
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and blinks the time until playing or stopping resumes.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if(mSeekBar == null) {
                            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(mSeekBar != null)
                            mSeekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if(mCurrentStatusText != null &&
                                !mCurrentStatusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }
                // ensure adapter has latest playlist state
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action)) {
                // show the current seek position
                if(mSeekBar != null) {
                    // Position updates set the seekbar, when there is one, and the time text from
                    // the same value.
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // display the now playing text
                String playingText = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while stopped with some other status
                // already shown, the title is blanked instead of showing the new text.
                if(playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if(mService != null && mService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            mCurrentStatusText != null && !mCurrentStatusText.equals(getString(R.string.no_track)))
                        playingText = "";
                }
                setTitleText(playingText);
            } else if("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on track change
            } else if("com.fenvanix.texasusa.broadcast.ERROR".equals(action)) {
                // show the error message
                String error = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                // A service error replaces the title with the message, if one is given.
                if(error != null)
                    setTitleText(error);
            }
        }
    }

    /**
     * Broadcast receiver for set ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are received but change nothing on screen.
            if("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playing is computed before mPlaylist is replaced: it is true when the service has no
            // playlist or one that matches the old list.
            if("com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // saved playlist was loaded
                boolean playing = mService != null && (mService.getPlaylist() == null ||
                        mService.getPlaylist().matches(mPlaylist));
                // Each loaded list gets repeat OFF and the shuffle mode from preferences.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist savedPlaylist = Radio110955_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null) {
                    mPlaylist = savedPlaylist;
                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;
                    // The order matters: the list is synced with the service's position first,
                    // then shown, saved and, if the service was on this list, handed to it.
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    savePlaylist();
                    if(playing) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                    updateUi();  // refresh the UI
                    if(mService != null && isPlayingThisPlaylist() &&
                            mService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // saved playlist was not loaded, so expand it again
                expandPlaylist();
            } else if("com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // playlist was expanded
                boolean playing = mService != null && (mService.getPlaylist() == null ||
                        mService.getPlaylist().matches(mPlaylist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // Handled the same way as a load but without saving; the progress indicator is
                // hidden even when no list came back.
                Playlist expanded = Radio110955_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    mPlaylist = expanded;
                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    if(playing) {
                        // if the service is running the current playlist, sync it
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                // hide the progress indicator
                hideRefreshAction();
            } else if("com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // playlist was saved and no further action is required
            } else if("com.fenvanix.texasusa.Radio110955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only an expansion error hides the progress indicator; load and save errors
                    // are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AsyncTask that syncs the audio cache state with the playlist
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's fields
         * from the background thread.
         */
        Radio110955 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Walks the playlist and corrects each cached entry's download flag and state against
            // the files on storage and the service's current track. It returns whether anything
            // changed, so onPostExecute redraws the list only when needed.
            boolean changed = false;  // true if adapter should be updated
            Playlist playlist = activity.mPlaylist;
            if(playlist != null && activity.mCacheSvc != null) {
                boolean mediaReadable = NetworkState.isExternalStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if(activity.mService != null) {
                    // scan the playlist fixing cache state for each track
                    boolean currentList = activity.mPlaylist.matches(activity.mService.getPlaylist());
                    AudioItem currentTrack = currentList ? activity.mService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.mPlaylist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for(int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if(audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);
                            if(activity.mCacheSvc.hasItem(key)) {
                                // the item is currently in the cache, so fix if necessary
                                CacheItem cacheItem = activity.mCacheSvc.getCacheItem(key);
                                // A downloaded flag with no readable file on storage is cleared so
                                // the track can be downloaded again.
                                if(cacheItem.downloaded) {
                                    // reset state if file no longer exists so it can be redownloaded
                                    if(!(mediaReadable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.mCacheSvc.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(mediaReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.mCacheSvc.setItemDownloaded(key, true);
                                    } else {
                                        activity.mCacheSvc.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState stateValue = cacheItem.state;
                                // QUEUED entries are enqueued again when downloads are allowed.
                                // PLAYING or STREAMING entries on any track that is not the
                                // service's current one become STOPPED.
                                if(canDownload && stateValue == CacheItem.CacheState.QUEUED) {
                                    // the item should be downloaded
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.mCacheSvc.enqueueDownload(audioItem.uri);
                                    }
                                } else if((stateValue == CacheItem.CacheState.PLAYING ||
                                        stateValue == CacheItem.CacheState.STREAMING) &&
                                        (!currentList || !isCurrent)) {
                                    activity.mCacheSvc.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // check if the current track needs the state changed
                            if(currentList && isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.mService.isPlaying()) {
                                    if(activity.mService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if(activity.mService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.mCacheSvc.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no service, so only check the downloaded files
                    int nItems = activity.mPlaylist.size();
                    // Without a service only the download flag and the DOWNLOADED state are
                    // checked; changed is set for every cached entry that was corrected.
                    for(int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if(audioItem != null) {
                            String key = audioItem.uri;
                            if(activity.mCacheSvc.hasItem(key)) {
                                CacheItem cacheItem = activity.mCacheSvc.getCacheItem(key);
                                if(cacheItem.downloaded) {
                                    if(mediaReadable && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.mCacheSvc.setItemDownloaded(key, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(mediaReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.mCacheSvc.setItemDownloaded(key, true);
                                    } else {
                                        activity.mCacheSvc.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object.
            return(Boolean.valueOf(changed));
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws only if the task was not cancelled, something
            // changed and the recycler still exists.
            boolean changed = ((Boolean)result).booleanValue();
            if(!isCancelled() && changed && activity.mRecycler != null) {
                // redraw the adapter if an item changed state
                RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
