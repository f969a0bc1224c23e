/*
 * Drives a radio playlist screen: it lists the playlist's stations in a RecyclerView, plays them
 * through a bound AudioService and tracks cached downloads through a bound AudioCacheService. The
 * playlist is built straight from resource arrays or, when expandable, comes from
 * Radio110969_PlaylistManager, which loads a saved JSON file or expands the resources and replies
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers; onStop saves the playlist, unbinds and unregisters them; the connection
 * callbacks hand the playlist to the service and consume any pending auto-play. Player-bar updates
 * come from AudioServiceReceiver and a once-per-second poller, and take effect only while the
 * service is playing this activity's playlist. Context-menu actions fetch track info through
 * managed dialogs and background tasks, set ringtones after permission prompts, share tracks and
 * manage downloads.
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
 * A simple activity to play a playlist of audio files
 */
public class Radio110969 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog. The progress dialog (3) is shown while a background task fetches track
     * info, and showTrackInfo then removes it and shows the info dialog (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * The same file name is sent with the playlist manager's LOAD, SAVE and EXPAND requests and
     * given to createLoadIntent for download-and-play, so every path reads and writes one saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio110969_playlist.json";

    /**
     * Registered in onStart on the local broadcast manager for the ringtone service's result and
     * error actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET").equals(action)) {
            }
            else if (("com.fenvanix.texasusa.SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces this
     * activity's playlist, a NOT_LOADED reply starts an expansion, and an expansion error stops
     * the refresh spinner. The new playlist is read from the static
     * Radio110969_PlaylistManager.getCurrentPlaylist, not from the intent, so the manager must
     * publish it there before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // trackChanged must be decided before playlist is reassigned below, because the
                // test compares the service's playlist with the old one. A service that has no
                // playlist, or holds one matching the old playlist, is given the new one; a
                // service playing another playlist keeps it.
                boolean trackChanged = false;

                // If the audio service is playing the old
                // retrieved playlist replace it with the new one.
                // If the service is playing another one, DON'T replace it.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist)))) {
                    trackChanged = true;
                }

                // A freshly loaded playlist always starts with repeat OFF, while its shuffle mode
                // comes from getPlaylistMode, which prefers the persisted PLAYLIST_MODE preference
                // over the old playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Radio110969_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the new playlist
                    // when the two match, so the list highlights the station already playing
                    // instead of starting at the top.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // Save the expanded playlist to a file
                    savePlaylistFile();

                    // trackChanged can only be true when audioService was non-null above, so the
                    // service is dereferenced here only when it exists.
                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist needs the time text blinking again;
                    // updatePlaybackUi sets the text and buttons but never starts the blink timer.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (AudioService.PlaybackState.Paused == audioService.getPlaybackState()))
                        if (null != blinkTimer)
                            blinkTimer.start();
                }
            }
            else if (("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Couldn't get playlist, so expand it.
                expandPlaylist();
            }
            else if (("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // If the audio service is playing the old
                // retrieved playlist replace it with the new one.
                // If the service is playing another one, DON'T replace it.
                boolean trackChanged = false;
                // Same replacement rule as the PLAYLIST_LOADED branch. No save call is needed
                // here, because expandPlaylist asks the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().matches(playlist)))) {
                    trackChanged = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Radio110969_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist ends on every PLAYLIST_EXPANDED broadcast.
                stopRefreshAnimation();
            }
            else if (("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
                // Playlist was saved.
            }
            else if (("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.ERROR").equals(action)) {
                // The status extra holds a PlaylistStatus constant name; enum valueOf throws
                // IllegalArgumentException for any other string. Of the three handled statuses,
                // only ERROR_EXPANDING acts, ending the spinner shown while expanding.
                final String statusVal = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                if (null != statusVal) {
                    // Handle specific errors
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Don't need to do anything here for Radio110969
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player bar: state changes switch the play
     * and pause buttons, the blink timer, seek bar and title; position changes update the time
     * text; now-playing changes update the title; errors show their message. Every broadcast is
     * dropped while the service is not playing this activity's playlist, so another screen's
     * playback never touches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            // If this is not the playlist that is playing then just ignore it.
            if (!isPlayingThisPlaylist())
                return;

            // The STATE extra is converted with enum valueOf, so it must be present and hold a
            // PlaybackState name; a null or unknown value throws.
            if (("com.fenvanix.texasusa.broadcast.STATE_CHANGED").equals(action)) {
                final String stateVal = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                final int playerType = intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateVal);
                switch(state) {
                    // Preparing shows the pause button as though playing, stops any blink left
                    // from a pause so the time is visible, and resets seek and time to 0:00 before
                    // the new stream reports a position.
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if((null != blinkTimer) && (null != currentTimeView)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if((null != blinkTimer) && (null != currentTimeView)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused swaps back to the play button and starts the blink timer, whose
                    // runnable toggles the time text's visibility on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer)
                            blinkTimer.start();
                        break;

                    // seekBar is looked up again because onStop clears it. The title is blanked
                    // unless it is exactly the "No track" string, so that message survives a stop
                    // while any station text is removed.
                    case Stopped:
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if((null != blinkTimer) && (null != currentTimeView)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If a message other than the "No track" message
                        // is being displayed then blank it.
                        if (((null != statusText)) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Update the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the whole list so each row's play indicator follows
                // the service.
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if (("com.fenvanix.texasusa.broadcast.POSITION_CHANGED").equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing; the same value sets the seek
                // bar and, formatted by TimeFormatter, the time text, so both show one position.
                if (null != seekBar) {
                    final int seekPos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if (("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Set "No track" message when empty.
                String trackTitle = intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "No track" string. Otherwise, when the service
                // is stopped, the text is blanked unless the title already shows "No track".
                // Example: stopped, title "Station A", new text "Station B" gives ""; stopped,
                // title "No track", new text "Station B" gives "Station B".
                if ((null == trackTitle) || (0 == trackTitle.length()))
                    trackTitle = getString(R.string.no_track);
                else if ((null != audioService) && (AudioService.PlaybackState.Stopped == audioService.getPlaybackState())) {
                    if (((null != statusText)) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if (("com.fenvanix.texasusa.broadcast.TRACK_CHANGED").equals(action)) {
                // Not used in Radio110969
            }
            else if (("com.fenvanix.texasusa.broadcast.ERROR").equals(action)) {
                // Show any errors
                final String errorMsg = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; a broadcast without one leaves the
                // current title.
                if (null != errorMsg)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the audio service is playing, returning whether any record
     * changed so onPostExecute can redraw the list. The activity field must be set before execute,
     * as cacheServiceConnection does, and the pass reads the activity's fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio110969 activity;

        @Override
        protected final Boolean doInBackground (Void... voids)
        {
            boolean itemChanged = false;

            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if ((null != activity.playlist) && (null != activity.audioCacheService)) {
                // When external storage is unavailable, useCache is false and every cached file
                // counts as missing, so downloaded flags are cleared below. downloadQueued decides
                // whether QUEUED items are resubmitted.
                final boolean useCache = NetworkState.isExternalStorageAvailable();
                final boolean downloadQueued = NetworkState.isDownloadAllowed();

                if (null != activity.audioService) {
                    // If the service plays this playlist then get the playing item
                    // to make sure its status is correct.
                    final boolean currentTrackPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty(),
                    // so no item here is treated as the playing one.
                    final AudioItem currentItem = currentTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (null == item)
                            continue;

                        final String fromUri = item.uri;

                        final boolean bItemPlaying = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            final CacheItem cItem = activity.audioCacheService.getCacheItem(fromUri);
                            // Two repairs: a record flagged downloaded whose file is gone, or
                            // unusable without storage, loses the flag; a record in state
                            // DOWNLOADED without the flag gets the flag back if the file exists,
                            // otherwise its state is reset to NONE. Both count as a change.
                            if(cItem.downloaded) {
                                // Make sure the file is there
                                if(!(useCache && activity.isCachedFileAvailable(cItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                    itemChanged = true;
                                }
                            }
                            else if(CacheItem.CacheState.DOWNLOADED == cItem.state) {
                                // Found a cached file.  See if it still exists
                                if(useCache && activity.isCachedFileAvailable(cItem.fileName))
                                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                itemChanged = true;
                            }

                            // QUEUED items are resubmitted only when downloads are allowed and the
                            // item is downloadable and not a live stream. A PLAYING or STREAMING
                            // record is reset to STOPPED unless it belongs to the item the service
                            // is playing from this playlist, which clears indicators left from an
                            // earlier session.
                            final CacheItem.CacheState status = cItem.state;

                            if (downloadQueued && (CacheItem.CacheState.QUEUED == status)) {
                                if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    activity.audioCacheService.enqueueDownload(item.uri);
                            }
                            else if (((CacheItem.CacheState.PLAYING == status) || (CacheItem.CacheState.STREAMING == status)) &&
                                     ((!currentTrackPlaying) || (!bItemPlaying))) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // The item the service is on from this playlist takes its record from the
                        // live service: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves the record as set above.
                        if(currentTrackPlaying && bItemPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);

                                itemChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-existence repairs run;
                    // play-state records are not touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (null == item)
                            continue;

                        final String fromUri = item.uri;
                        if (!activity.audioCacheService.hasItem(fromUri))
                            continue;

                        final CacheItem cItem = activity.audioCacheService.getCacheItem(fromUri);

                        // A downloaded record whose file still exists is skipped without counting
                        // as a change; a missing file clears the flag and falls through to mark
                        // the change.
                        if(cItem.downloaded) {
                            // Make sure the file is there
                            if (useCache && activity.isCachedFileAvailable(cItem.fileName))
                                continue;

                            activity.audioCacheService.setItemDownloaded(fromUri, false);
                        }
                        else {
                            // Records that are neither flagged downloaded nor in state DOWNLOADED
                            // need no repair and are skipped.
                            if (CacheItem.CacheState.DOWNLOADED != cItem.state)
                                continue;

                            // Found a cached file.  See if it still exists
                            if (useCache && activity.isCachedFileAvailable(cItem.fileName))
                                activity.audioCacheService.setItemDownloaded(fromUri, true);
                            else
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                        }

                        itemChanged = true;
                    }
                }
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute (Boolean itemChanged)
        {
            // A cancelled task leaves the list alone, since onStop may already have torn the
            // activity's views and services down.
            if(isCancelled())
                return;

            if(itemChanged) {
                if (null != activity.recyclerView) {
                    // Update the playlist adapter
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled ()
        {
        }
    }

    private static boolean initialFlag = true;
    /**
     * Shared navigation helper consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioServiceConnection and cleared in onDestroy; null until the bind completes, so
     * nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds again
     * only when false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    /**
     * Track info texts shown by onPrepareDialog. They are filled by fillStreamTrackInfo or the
     * track info callbacks, saved in onSaveInstanceState and restored in onCreate; an empty or
     * null field hides its whole dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and in onCreate a restored
     * value makes the playlist load accept a file of any age while the fetch is redone.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info query failed, written by the StreamInfoTask error
     * callback. isNewBadHtml compares with it so onPrepareDialog does not query that URL again and
     * shows empty stream info instead.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes through the playlist manager. It decides saving in onStop and the
     * reload or re-expand in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a service
     * consumes it, so track 0 is auto-played at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * This activity's playlist. Receivers and the service connection replace it, and when the
     * service matches it, onServiceConnected swaps in the service's own instance so both share
     * current index and state.
     */
    private Playlist playlist;

    private CacheServiceHolder pendingCacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet; onCreate then fills it from AppUtils.getAccentColor.
     */
    int accentColor = -1;

    // For setting the ringtone/notification/alarm sound
    private int ringtoneRequestCode = -1;
    /**
     * Despite its name this holds the track index of a pending ringtone request, while
     * ringtoneRequestCode holds 1, 2 or 3 for ringtone, notification or alarm. -1 in both means
     * nothing is pending.
     */
    private int ringtoneType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding is set when bindService is called so onStart does not bind twice while a
     * connection is in progress; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu offers and which selections
     * onContextItemSelected carries out; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blink runnable applies to the time text; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so results posted from background task callbacks run on the
     * thread that created it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index named by the launching intent's AutoPlayTrack extra on a fresh creation, -1 when
     * none. It wins over the generic auto-play and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef; serviceBound becomes true
            // even though the later uses still check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service found paused on this playlist gets the time blinking straight away,
            // matching what the Paused broadcast would do.
            if((null != audioService) && isPlayingThisPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState())) {
                if (null != blinkTimer)
                    blinkTimer.start();
            }

            if ((null != playlist) && (null != audioService)) {
                // Check if the service is playing a different playlist
                final Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply adopts this playlist, with
                // auto-play disabled so the handover does not start playback.
                if((null == svcPlaylist) || (0 == svcPlaylist.size())) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    // Service is playing this playlist, so
                    // sync the activity with the service.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance so rows reflect its current
                    // index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.setPlaylist(svcPlaylist);
                }

                // A track named by the launching intent wins over the generic auto-play of track
                // 0. Both are consumed, so a later reconnect does not start playback again. As in
                // refreshPlaylistAdapter, a track starts only when the service is stopped, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped,
                // playTrackAt(4) runs and both autoPlayTrack and autoPlayPending are cleared, so
                // the generic auto-play of track 0 is skipped.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The cache is selected and loaded before the sync task starts, because the task's
            // hasItem and getCacheItem calls read that cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Radio110969_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio110969.this;
            // Each connection starts a new sync pass; onStop cancels the one still running.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            // Clearing the flag lets onStart bind again after the service goes away.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Makes the current time text blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible and then inverts it, so the text alternates between
            // visible and invisible. Callers stopping the timer set the text VISIBLE themselves,
            // since a tick may have left it hidden.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service position once a second while it plays, rescheduling itself on the
            // seek bar or, without one, on the time view. It stops rescheduling as soon as the
            // service is not playing; a position of -1 means none and shows 0:00.
            if(null == audioService)
                return;

            if (seekBar != null)
            {
                int curPos = audioService.getPosition();

                if(curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                }
                else {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                int curPos = audioService.getPosition();
                if(curPos != -1)
                    setCurrentTimeText(TimeFormatter.format(curPos));
                else
                    setCurrentTimeText("0:00");

                if(audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item: the title followed by a parenthesised, comma-separated list
     * of the non-empty artist, album and year, plus the uri when the item has a link, all wrapped
     * in the listening_to string. Example: title "Morning", artist "DJ", year "1999" gives
     * "Morning (DJ, 1999)". Without a title the uri alone is used; a null item formats an empty
     * string.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            String titleText = item.title;
            if(null != titleText && titleText.length() > 0) {
                final String artistName = item.artist;
                final String albumName = item.album;
                final String yearStr = item.year;

                // Build a string with the track info
                boolean bNeedLeftParen = false;
                if ((artistName != null) && (artistName.length() > 0))
                    bNeedLeftParen = true;

                if ((albumName != null) && (albumName.length() > 0))
                    bNeedLeftParen = true;

                if ((yearStr != null) && (yearStr.length() > 0))
                    bNeedLeftParen = true;

                // The parenthesis opens only when at least one of artist, album or year is
                // non-empty, so a bare title gets no empty "()".
                if (bNeedLeftParen)
                    titleText = titleText + " (";

                boolean bAddComma = false;
                if ((artistName != null) && (artistName.length() > 0)) {
                    titleText = titleText + artistName;
                    bAddComma = true;
                }
                if ((albumName != null) && (albumName.length() > 0)) {
                    if (bAddComma)
                        titleText = titleText + ", ";
                    titleText = titleText + albumName;
                    bAddComma = true;
                }
                if ((yearStr != null) && (yearStr.length() > 0)) {
                    if (bAddComma)
                        titleText = titleText + ", ";
                    titleText = titleText + yearStr;
                }

                if (bNeedLeftParen)
                    titleText = titleText + ")";

                if (item.hasLink()) {
                    if (titleText.length() > 0)
                        titleText = titleText + " ";

                    titleText = titleText + item.uri;
                }

                trackTitle = titleText;
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0))
                    trackTitle = item.uri;
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Stores the request in fields so the asynchronous permission result can finish it later. If
     * storage write permission is already granted, the track is set at once, codes 1, 2 and 3
     * choosing ringtone, notification or alarm, and the fields are cleared; otherwise permission
     * is requested, after a confirm dialog when a rationale is due.
     */
    private void requestRingtoneSet(final int ringtoneRequestCode, final int trackIndex)
    {
        this.ringtoneRequestCode = ringtoneRequestCode;
        this.ringtoneType = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Radio110969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio110969.this.ringtoneRequestCode);
                                break;

                            // These need to do the same thing.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio110969.this.ringtoneRequestCode = -1;
                                Radio110969.this.ringtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Same as the negative button above.
                        Radio110969.this.ringtoneRequestCode = -1;
                        Radio110969.this.ringtoneType = -1;
                    }
                };

                showConfirmDialog(msg, clickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequestCode);
        }
        else {
            switch (ringtoneRequestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.ringtoneRequestCode = -1;
            this.ringtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file if it is no older than
     * maxAgeMillis. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the second of which triggers an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110969.PlaylistManager.action.LOAD", null, this, Radio110969_PlaylistManager.class);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

        // This BroadcastReceiver will get a PLAYLIST_LOADED message when the file is loaded
    }

    /**
     * Called from background task callbacks. The task and pending item are cleared at once, while
     * all dialog work is posted to the handler: the progress dialog is removed, the info fields
     * filled, the scroll reset to the top and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                    fillStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both this activity's playlist and the service's playlist, which can be
     * different objects, then persists it under PLAYLIST_MODE so getPlaylistMode and later loads
     * or expansions pick it up. The toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (null != playlist)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if(null != audioService)
            servicePlaylist = audioService.getPlaylist();

        if(null != servicePlaylist)
            servicePlaylist.shuffleMode = shuffleMode;

        // Always save it so it gets to any new playlist
        SharedPreferences prefs = getPlaybackPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( null != toastMessage)
            if(toastMessage.length() > 0)
                showToast(toastMessage);
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to this playlist directly, and is
     * persisted under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(null != audioService)
            audioService.setRepeatMode(repeatMode);

        if(null != playlist)
            playlist.repeatMode = repeatMode;

        // Always save it so it gets to any new playlist
        SharedPreferences prefs = getPlaybackPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if( null != toastMessage)
            if(toastMessage.length() > 0)
                showToast(toastMessage);
    }

    /**
     * Fills the dialog fields for a stream. With stream info, a non-empty song title is added
     * under the item title after a blank line, e.g. "Station" and "Song" give "Station", an empty
     * line, "Song". The second block lists online or offline (status not 0 means online), current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * blanked so values from an earlier dialog do not remain.
     */
    private void fillStreamTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        String shoutcastInfo;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;

            shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playback is on and the service is on this playlist; in
     * every other case the play button is shown. The buttons are found lazily because they may not
     * be cached yet.
     */
    private void updatePlayPauseButtons(boolean bPlaying)
    {
        boolean bHere = (bPlaying && isPlayingThisPlaylist());

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
        {
            if (bHere)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            if (bHere)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise checks that the
     * file exists at the cache service's path for that name.
     */
    boolean isCachedFileAvailable(String fileName)
    {
        return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last one whose stream query failed.
     */
    private boolean isNewBadHtml(String url)
    {
        return (null != url) && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system screen for
     * changing system settings. Request code 50 brings the result to onActivityResult, which
     * re-checks the permission and resumes requestRingtoneSet; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneRequestCode, final int trackIndex)
    {
        this.ringtoneRequestCode = ringtoneRequestCode;
        this.ringtoneType = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start intent to get write settings permission
                        Intent permitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this application.
                        permitIntent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                        startActivityForResult(permitIntent, 50);
                        break;

                    // These need to do the same thing.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio110969.this.ringtoneRequestCode = -1;
                        Radio110969.this.ringtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Same as the negative button above.
                Radio110969.this.ringtoneRequestCode = -1;
                Radio110969.this.ringtoneType = -1;
            }
        };

        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Prepares newPlaylist to replace the service's playlist without losing its position. A
     * matching service playlist gives its current index and playback state to newPlaylist; a
     * non-matching one makes the method return without touching the service. Example: the
     * service's playlist reports index 3 but its item 3 is not the service's current item; the
     * current item is then searched in newPlaylist by item and then by uri, and if found at 5, 5
     * becomes newPlaylist's current index. Only an index that isValidIndex accepts is applied.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist)
    {
        if ((null == audioService) || (null == newPlaylist))
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (null != svcPlaylist) {
            Playlist.prepare();
            // When the service already holds newPlaylist itself, no index mapping is done and only
            // the player state is copied.
            if (svcPlaylist != newPlaylist) {
                if (!svcPlaylist.matches(newPlaylist))
                    return;

                // Find the item the service is on in the new playlist
                int index = svcPlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (null != current) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOf(current.uri);
                    }
                    else
                        index = -1;
                }

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The playback state is copied whenever the service had a playlist, including when it
            // already held newPlaylist itself.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist, already held newPlaylist, or held a matching
        // one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Reuses one Toast instance and updates its text, creating it on first use; null or empty text
     * shows nothing.
     */
    private void showToast(String text)
    {
        if((null != text) && (text.length() > 0)) {
            if(null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A defaultTextColor of -1 means resolve the foreground color from the theme's toolbar_theme
     * attribute; any other value is used as the toolbar color directly. toolbarTextColor starts as
     * that color and is replaced by the theme's secondary color when the attribute exists. The
     * play, pause and stop icons are tinted with SRC_IN and the title and time texts recolored
     * with toolbarThemeColor.
     */
    private void applyToolbarColors(int defaultTextColor)
    {
        if(defaultTextColor == -1) {
            int activityStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(activityStyle != 0) {
                int drawableColor = ThemeUtils.resolveColor(this, activityStyle);
                this.toolbarThemeColor = ThemeUtils.getForegroundColor(drawableColor);
            }
        }
        else
            this.toolbarThemeColor = defaultTextColor;

        this.toolbarTextColor = this.toolbarThemeColor;

        int activityStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(activityStyle != 0) {
            int drawableColor = ThemeUtils.resolveColor(this, activityStyle);
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(drawableColor, this.toolbarThemeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if(null != img)
            img.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if(null != img)
            img.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if(null != txt)
            txt.setTextColor(this.toolbarThemeColor);

        txt = (TextView) findViewById(R.id.time_current);
        if(null != txt)
            txt.setTextColor(this.toolbarThemeColor);

        img = (ImageView) findViewById(R.id.stop);
        if(null != img)
            img.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Requires mounted external storage. It then refuses, with a toast, when there is no playlist,
     * the index is invalid, the item is a live stream, or a ringtone is asked for on a device
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type. type must be one of the three types, since getRingtoneTypeName
     * throws for any other.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            boolean canSet = true;
            AudioItem item = null;

            if (playlist != null) {
                item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    canSet = true;
                    if (item.type.isLiveStream()) {
                        canSet = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        canSet = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    canSet = false;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                canSet = false;
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (canSet) {
                Intent ringtoneIntent = new Intent(Radio110969.this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily and cached; if the layout lacks it the call does nothing.
     */
    private void setCurrentTimeText(final String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(text);
    }

    /**
     * Makes index current in the playlist, then reads the item at that index from the adapter.
     * With both an item and a service, the service gets the playlist and a play intent carrying
     * the index. If not yet bound, the same intent is used to bind; when bound, the UI refreshes
     * at once.
     */
    private void playTrackAt(final int index)
    {
        // Switch to the new item as the current item
        if (null != playlist)
            playlist.setCurrentIndex(index);

        // Start the audio service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();

            Intent svcIntent = new Intent(action, null, this, audioService.getClass());
            svcIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", index);
            startService(svcIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text, because it only sets the title when trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, because receivers compare it with the
     * "No track" string and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;

        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private static String getAnalyticsEventPrefix()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion. A playlist built from the expander settings is first published
     * through setCurrentPlaylist, then the resource array ids and file name travel in the EXPAND
     * intent. The manager answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio110969_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio110969/radio_playlist_481928_504518_110969";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110969_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110969_track_files);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110969_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110969_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110969_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Save it automatically once it has been expanded.
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Set up the progress icon on the menu
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the list position saved by savePlaybackPosition. It then consumes a pending
     * auto-play: a track named by the intent wins, otherwise track 0 plays if autoPlayPending is
     * set. Playback starts only when the service is stopped, or paused on another playlist.
     * Without a service nothing is consumed, leaving it to onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if(null == recyclerView)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110969));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(null != adapter)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(null != layoutManager)
                layoutManager.scrollToPosition(listIndex);
        }

        if((null != playlist) && (null != audioService)) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if((audioService.isStopped() || (audioService.isPaused() && !samePlaylist)))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                // With no named track and no pending auto-play the method returns here, leaving
                // autoPlayPending untouched.
                if(!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A fixed-name preferences file for shuffle and repeat modes, unlike getPreferences, which is
     * private to this activity and holds the list position and player state.
     */
    private SharedPreferences getPlaybackPrefs()
    {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the persisted PLAYLIST_MODE, then this playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlaybackPrefs();
        String savedMode = (null != prefs) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(null != savedMode)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if(null == shuffleMode) {
            if(null != playlist)
                return playlist.shuffleMode;
            if(null != audioService)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is (NO_POSITION), so
     * refreshPlaylistAdapter can scroll back to it; with a playlist it also saves its playback
     * state name and current index.
     */
    private void savePlaybackPosition()
    {
        if(null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    // Save the list position
                    editor.putInt("listIndex", position);

                    if(null != playlist) {
                        // Save the player state
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches this
     * one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = ((null != audioService) &&
                          (null != playlist) &&
                          (playlist.matches(audioService.getPlaylist())));

        return result;
    }

    /**
     * Before API 23 (M) writing system settings needed no runtime grant, so the check returns true
     * there.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so ringtones are refused there; a
     * missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        // For using phone as ringtone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present its action view is expanded, and the pending flag cleared; before
     * the menu exists the request is recorded in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() // For refresh menu item
    {
        if(null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            // Started when the menu item is created.
            refreshAnimating = true;
    }

    private void stopRefreshAnimation() // For refresh menu item
    {
        // The flag is cleared even without a menu item, so a recorded request is dropped too.
        if(null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Refreshes the player bar from the service, but only while it plays this playlist. An active
     * service sets the time and, when playing, restarts the one-second poller; removeCallbacks
     * first keeps repeated calls from running parallel chains. The title is set only when
     * trackTitleView is null, i.e. after playTrackAt or onStop cleared it.
     */
    private void updatePlaybackUi()
    {
        if((null != audioService) && isPlayingThisPlaylist())
        {
            if(audioService.isActive()) {
                if (null == trackTitleView)
                    setTrackTitle(audioService.getNowPlayingText());

                int curPos = audioService.getPosition();
                if(-1 != curPos)
                    setCurrentTimeText(TimeFormatter.format(curPos));
                else
                    setCurrentTimeText("0:00");

                if(audioService.isPlaying() && (null != currentTimeView)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so setCurrentPlaylist
     * must run before the SAVE request starts; the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent ("com.fenvanix.texasusa.Radio110969.PlaylistManager.action.SAVE", null, this, Radio110969_PlaylistManager.class);

        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Write the playlist to a file
        Radio110969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and its item id as the row position, which
     * onContextItemSelected reads back. Groups: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share, and for downloadable non-live items 11 download and play, 12 download,
     * 13 cancel download, 19 delete. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if(null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
        return this.getString(R.string.Radio110969_activity_title);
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

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared navigation helper whether the parent is reachable for the "material"
        // key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If the permission is now granted and
        // a request is pending, requestRingtoneSet resumes it with the stored code and track
        // index; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if((ringtoneRequestCode != -1) && (ringtoneType != -1))
                    requestRingtoneSet(ringtoneRequestCode, ringtoneType);
            }
            else {
                this.ringtoneRequestCode = -1;
                this.ringtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if(null == v)
            return;

        final int id = v.getId();

        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist.
        if(id == R.id.play) {
            if(null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String action = audioService.getPlayAction();
                intent = new Intent(action, null, this, audioService.getClass());
                int selectedTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", selectedTrack);
                intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(null != audioService) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(null != audioService) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list redraws, so the choice is ready for the
            // next play.
            if(isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles from the effective mode reported by getPlaylistMode, so the persisted
            // preference decides the current state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this playlist's
            // mode or OFF without a playlist.
            Playlist.RepeatMode repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent stopIntent;

        // The item id carries the row position set by onCreateItemContextMenu; -1 is passed on to
        // the superclass.
        final int position = item.getItemId();

        if(position == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        // Track info only records the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            // Track info
            if(playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if((selectedItem != null)) {
                    boolean isLiveStream = selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    this.showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm first need permission to write system settings;
            // with it the storage-permission step runs, without it the settings screen is
            // requested first. Both paths end in setRingtoneFromTrack.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            String shareText = buildNowPlayingText(audioItem);

                            // buildNowPlayingText always wraps its result in listening_to, so this
                            // fallback to the app name fires only if that string formats to
                            // nothing.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (null != intent)
                        startActivity(intent);
                }
                return true;

            // Download and play: a PLAY pending intent for the service carries the track index,
            // player type, playlist id, manager prefix, title and a pending intent that reloads
            // the saved playlist file, so the service has what it needs to play once the download
            // finishes. Each pending intent gets its own RequestCodes.next() code, which keeps
            // them distinct. Without a bound cache service the same request goes out as a DOWNLOAD
            // intent.
            case 11:
                if(null != playlist) {
                    AudioItem offlineItem = playlist.getItem(position);
                    boolean isDownloadableTrack = ((offlineItem != null) && offlineItem.isDownloadable() && (!offlineItem.type.isLiveStream()));
                    if (isDownloadableTrack) {
                        int offlineRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = offlineItem.title;

                        // Start playing as soon as it is downloaded.
                        Intent playIntent = new Intent("com.fenvanix.texasusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                        if(null != currentPlaylist)
                            playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110969_PlaylistManager.getPackagePrefix());
                        if((null != title) && (!title.isEmpty()))
                            playIntent.putExtra("com.fenvanix.texasusa.extra.TITLE", title);
                        Intent playlistLoadIntent = Radio110969_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, offlineRequestCode, playIntent, 0);
                        // If the pending intent cannot be created the download is not started and
                        // an error toast is shown.
                        if(autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                            audioCacheService.download(offlineItem.uri, false, true, autoPlayIntent);
                        else {
                            Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", offlineItem.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;

            // Plain download: enqueued on the bound cache service, or sent as a DOWNLOAD intent
            // with auto-play false when it is not bound.
            case 12:
                if(null != playlist) {
                    AudioItem offlineItem = playlist.getItem(position);
                    boolean isDownloadableTrack = ((offlineItem != null) && offlineItem.isDownloadable() && (!offlineItem.type.isLiveStream()));
                    if (isDownloadableTrack) {
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(offlineItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", offlineItem.uri);
                            downloadIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if(null != playlist) {
                    if (null != audioCacheService) {
                        AudioItem offlineItem = playlist.getItem(position);
                        if (null != offlineItem)
                            audioCacheService.cancelDownload(offlineItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // Always restart the player.
                playTrackAt(position);
                break;

            case 16:
                if((null != audioService) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    boolean wasPlaying = (isCurrentPlaylist && playlist.isCurrentIndex(position));

                    if (wasPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            case 17:
                if((null != audioService) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    boolean wasPlaying = (isCurrentPlaylist && playlist.isCurrentIndex(position));

                    if (wasPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            case 18:
                if((null != audioService) && (null != playlist)) {
                    // Skip resets the progress to 0 so it does not resume
                    // from where it left off.
                    boolean bChanged = false;
                    if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        // It is the current item so stop the player.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        // Progress is keyed by getUri. Zero makes the next play start from the
                        // beginning.
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);

                        bChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        bChanged = true;
                    }

                    if(bChanged) {
                        // Update the playlist adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Delete goes to the bound cache service or, when unbound, to a DELETE intent for the
            // item's uri.
            case 19:
                if(null != playlist) {
                    AudioItem offlineItem = playlist.getItem(position);
                    if (null != offlineItem) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(offlineItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", offlineItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Only cases that break out of the switch, rather than return, reach these calls.
        getAnalyticsEventPrefix();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Order matters: the control stub is inflated before the buttons are found, the saved state is
     * restored before the playlist load chooses its age limit, and the intent's auto-play extras
     * are read before any playlist or service can consume them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio110969_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The player controls are inflated into the stub with NO_ID so the inflated view keeps
            // its own id; if nothing is inflated the stub is hidden.
            stub.setLayoutResource(R.layout
                    .radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(null == inflated)
                stub.setVisibility(View.GONE);
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        if (null == stopButton)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed present in the layout, as later code dereferences it without
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        boolean gettingTrackInfo;
        // A recreated activity restores the track info state, status text and refresh flags; a
        // restored pending item means a fetch was interrupted, which also counts as getting track
        // info.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(null != pendingTrackItem)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so a rotation does not restart
            // the named track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && (!fromNotification));

        // While the manager is already loading or expanding, no new request is made; a fresh
        // activity only recomputes whether the playlist is expandable, and the spinner restarts if
        // an expansion is running.
        if(!Radio110969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110969_track_types, R.array.Radio110969_track_files);
            // An expandable playlist is loaded from its saved file and arrives later through
            // PlaylistManagerReceiver; otherwise it is built here from resource arrays and shown
            // at once.
            if (playlistExpandable) {
                needRefresh = true;
                // Accept any saved playlist while the track info dialog is involved, otherwise one up to a day old
                loadPlaylistFromFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio110969/radio_playlist_481928_504518_110969";
                expander = expander.withResources(this, R.array.Radio110969_track_files, R.array.Radio110969_track_titles, R.array.Radio110969_track_descriptions, R.array.Radio110969_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio110969_track_types, R.array.Radio110969_track_files);
            }

            // If this is the expander, then set
            // the refresh icon to animate
            if(Radio110969_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The current display rotation is recorded when a display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors resolve colors from the theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs created once per id. The info dialog's inflated view is kept in
        // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields; OK and
        // cancel both clear showingTrackInfo.
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running info task and forgets
                        // the item, so its late result has no task to report to.
                        if(null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled and the service reference dropped, so late callbacks
        // find nothing to use.
        if(null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the list position first, so the rebuilt list can scroll back to it,
            // then re-expands the playlist.
            case R.id.refresh:
                savePlaybackPosition();

                expandPlaylist();

                getAnalyticsEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the active service's now-playing text, skipped when it is
                // the "No track" string, plus the current item's uri when it has a link; otherwise
                // from the playlist's current item; otherwise from the app name.
                if((null != audioService) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();

                    if((null != trackTitle) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track))))
                        shareText = this.getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((null != currentItem) && (currentItem.hasLink())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;

            // The shuffle items set the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if(!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, not only when leaving.
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Fills or starts the managed dialogs before each showing. For the info dialog every section's
     * heading, line and text are shown only when its string is non-empty. For the progress dialog
     * the fetch is started here, so it also restarts after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != txt) {
                        CharSequence textBody = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        txt.setText(textBody);
                    }

                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if (null != txt) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(separator != null)
                            separator.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(txt != null)
                            txt.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(null != txt) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txt != null)
                            txt.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(null != txt) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txt != null)
                            txt.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (null != txt) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txt != null)
                            txt.setVisibility(View.GONE);
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (null != txt) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content; before layout the scroll position would have nothing to
                                // apply to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (txt != null)
                            txt.setVisibility(View.GONE);
                    }
                }

                break;

            case GETTING_TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingTrackItem;
                if(item != null) {
                    // Live streams use StreamInfoTask unless this URL failed before, in which case
                    // empty stream info is shown at once. A failure records the URL in lastBadHtml
                    // and still shows the dialog with empty stream info.
                    if (item.type.isLiveStream()) {
                        // Don't query the same URL again that failed before
                        if(isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else {
                        pendingTrackItem = item;

                        final TrackInfoCallback getTrackInfoCallback = new Radio110969TrackInfoCallback(this, item);
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // prefixed when set, e.g. folder "music" and uri "a.mp3" give
                        // "music/a.mp3". If opening fails, the task is dropped and a fallback
                        // runnable is posted; other tracks are fetched remotely by uri.
                        if(item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(getTrackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if((null != folder) && (!"".equals(folder)))
                                    file = folder + "/" + file;
                                AssetFileDescriptor afd = getAssets().openFd(file);

                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Radio110969TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getTrackInfoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Radio110969TrackInfoErrorTask(this));

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm requests made through
        // requestRingtoneSet, and ringtoneType holds the track index stored there. The pending
        // request is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        ringtoneRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist checks the manager's last status: after an expansion
        // the playlist is expanded again, after a save the file is reloaded if under a day old.
        if(playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio110969_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
                return;
            }
            if (PlaylistStatus.SAVED == status)
                loadPlaylistFromFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while the info dialog is showing;
        // otherwise the stored value is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless bound or binding, binds the cache service
     * unless bound, and registers the three local receivers once each; onStop undoes all of it.
     * updatePlaybackUi does nothing until audioServiceConnection delivers the service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            String action = "com.fenvanix.texasusa.audio.action.START";
            Intent svcIntent;

            svcIntent = new Intent(action, null, this, AudioService.class);
            svcIntent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio110969.AudioServiceReceiver();

            if (null != audioReceiver)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio110969.SetRingtoneReceiver();

            if (null != ringtoneReceiver)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Register the playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.texasusa.Radio110969.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio110969.PlaylistManagerReceiver();

            if (null != playlistReceiver)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(playlistExpandable && !Radio110969_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // The sync task is cancelled before the cache service is unbound, and its onPostExecute
        // skips the list update once cancelled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again; the blink timer and the
        // poller are stopped and the time left visible.
        trackTitleView = null;
        seekBar = null;

        if((null != blinkTimer) && (null != currentTimeView)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Make sure the refresh progress
        // icon is removed if it is still there
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
    {
        // Update the toolbar colors
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(null != layout)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen layout, which has to contain the control stub, the RecyclerView and the
        // content ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
