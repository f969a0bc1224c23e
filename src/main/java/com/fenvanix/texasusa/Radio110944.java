package com.fenvanix.texasusa;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the playback buttons and also the adapter's row-click
 * and context-menu listener; loadAdapter passes this instance three times to the PlaylistAdapter
 * constructor.
 */
public class Radio110944 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for five service actions and
     * unregistered in onStop. Each action is turned into updates of the title, time text, seek
     * bar, play/pause visibility and the blinker. Anything sent while the service holds a
     * different playlist is dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only react when the service plays this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.texasusa.broadcast.STATE_CHANGED".equals(action))
            {
                // get extras
                String stateName = intent.getStringExtra("com.fenvanix.texasusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it is not a PlaybackState constant name, so the
                // sender has to put a valid name in every STATE_CHANGED intent.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Playing shows the pause button and stops the blinker; the time view is then
                    // forced VISIBLE because the blinker may have left it INVISIBLE partway
                    // through a blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeView != null)
                        {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the pause/play buttons in their play state and starts the
                    // blinker, which toggles the time view's visibility on each run of its
                    // Runnable.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // onStop sets seekBar to null, so Stopped looks it up again before resetting
                    // it; position and time text go back to zero and the time view is made
                    // visible, so the next start does not begin with a hidden clock.
                    case Stopped:
                        // update seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // clear time text
                        setTimeText("0:00");

                        // update play button
                        updatePlayPauseButtons(false);

                        // show time view for next time
                        if (titleBlinker != null && timeView != null)
                        {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it does not already show the no_track
                        // text, so a "no track" message stays visible after a stop instead of
                        // being wiped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    // Preparing already shows the pause button (true is passed) so the user can
                    // interrupt buffering, and it resets the seek bar and time to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        // update play button
                        updatePlayPauseButtons(true);

                        // update status
                        if (titleBlinker != null && timeView != null)
                        {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // update seekbar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // update time text
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // update the list item state
                RecyclerView.Adapter innerAdapter = recyclerView.getAdapter();
                // Every state change redraws all rows, because the adapter renders the current
                // track's state in its row; recyclerView is set in onCreate before any receiver is
                // registered.
                if (innerAdapter != null)
                    innerAdapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.texasusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same SEEK_POSITION value drives both the seek bar progress and the formatted
                // time text; a missing extra defaults to 0. Without a seek bar only the text
                // changes.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    // no seekbar: show seek position only
                    int seekPos = intent.getIntExtra("com.fenvanix.texasusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // get extras
                String nowPlayingText =
                    intent.getStringExtra("com.fenvanix.texasusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is Stopped is blanked unless the title already shows
                // no_track, matching the Stopped branch above, so a late text does not bring back
                // the title of a stopped track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTitleText(nowPlayingText);
            }
            else if ("com.fenvanix.texasusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.texasusa.broadcast.ERROR".equals(action))
            {
                // get extras
                String message = intent.getStringExtra("com.fenvanix.texasusa.extra.ERROR_MESSAGE");

                // A null ERROR_MESSAGE leaves the title unchanged; otherwise the error text
                // replaces the title, and statusText stores it for instance-state saving.
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // ringtone changed successfully
            }
            else if ("com.fenvanix.texasusa.SetRingtoneService.ERROR".equals(action))
            {
                // ringtone could not be set
            }
        }
    }

    /**
     * Handles the playlist manager's results. The playlist itself is not carried in the intent; it
     * is read from the static Radio110944_PlaylistManager.getLoadedPlaylist slot, which
     * savePlaylist and expandPlaylist also write to.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // use loaded playlist, overriding created one
                boolean copyCurrentTrack = audioService != null;
                // copyCurrentTrack stays true only when the service exists and its playlist is
                // null or matches the activity's playlist as it was before this broadcast; it is
                // computed before the playlist field is replaced, so the comparison uses the old
                // object.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist))
                        copyCurrentTrack = false;
                }

                // set shuffle and repeat mode again on the loaded playlist
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Repeat becomes OFF and shuffle becomes getDefaultPlaylistMode, overwriting
                // whatever modes the loaded playlist carried before it is handed to the adapter
                // and the service.
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                // copy playlist from loader
                Playlist loadedPlaylist = Radio110944_PlaylistManager.getLoadedPlaylist();
                // A null slot leaves the current playlist, adapter and UI untouched for this
                // broadcast.
                if (loadedPlaylist != null)
                {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // adoptLoadedPlaylist runs before loadAdapter so that the current index copied
                    // from the service is already set when the adapter is built and when
                    // loadAdapter decides whether to auto-play.
                    adoptLoadedPlaylist(playlist);
                    loadAdapter();

                    // save new playlist
                    savePlaylist();

                    // When the service held this playlist (or none), it is given the newly loaded
                    // object, with the same player type value 3 that every other service call in
                    // this activity uses.
                    if (copyCurrentTrack)
                    {
                        // copy service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update ui
                    refreshPlaybackUi();

                    // blink time while paused
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        if (titleBlinker != null)
                            titleBlinker.start();
                }
            }
            else if ("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, a fresh expansion is requested; its result comes
                // back later as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // use loaded playlist, overriding created one
                boolean copyCurrentTrack = audioService != null;
                // The expanded branch mirrors the loaded one but neither calls savePlaylist nor
                // refreshes the playback UI; expandPlaylist already asks the manager to save after
                // expanding. The refresh animation is stopped even when the slot is null.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist))
                        copyCurrentTrack = false;
                }

                // set shuffle and repeat mode again on the expanded playlist
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                // copy playlist from loader
                Playlist loadedPlaylist = Radio110944_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptLoadedPlaylist(playlist);
                    loadAdapter();

                    if (copyCurrentTrack)
                    {
                        // copy service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop ui
                stopRefreshAnimation();
            }
            else if ("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // get extras
                String statusName = intent.getStringExtra("com.fenvanix.texasusa.PlaylistManager.extra.STATUS");
                // STATUS holds a PlaylistStatus name, and valueOf throws for any other string.
                // Only ERROR_EXPANDING changes the UI, stopping the animation started by
                // expandPlaylist; save and load errors are ignored here.
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for every playlist item with the
     * files on disk and, when the service is bound, with its playback state. The radio field must
     * be set before execute, as cacheConnection does. The Boolean result tells onPostExecute
     * whether rows need redrawing, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = radio.playlist;
            boolean hasChanges = false;
            // With no playlist or no bound cache service, nothing is checked and false is
            // returned, so no redraw happens.
            if (playlist == null || radio.cacheService == null)
                return new Boolean(hasChanges);

            // Both checks are taken once per run. A change during the loop is seen on the
            // next run.
            boolean cacheUsable = NetworkState.isExternalStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            // do we have an existing service object?
            if (radio.audioService != null)
            {
                // is the service playing this playlist?
                boolean isCurrent = radio.playlist.matches(radio.audioService.getPlaylist());

                // determine current track
                AudioItem currentItem = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

                // iterate list
                int itemCount = radio.playlist.size();
                // isCancelled is checked before each item, so a cancel from onStop ends the loop
                // early; entries already updated keep their new values.
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                {
                    // get item
                    AudioItem item = radio.playlist.getItem(itemIndex);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (radio.cacheService.hasItem(uri))
                    {
                        // the user may have deleted the file from disk,
                        // so update the status accordingly
                        CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                        // Example: an entry has downloaded true, storage is mounted, but the file
                        // was removed, so cachedFileExists is false, the flag is cleared and
                        // hasChanges becomes true. An entry in DOWNLOADED state without the flag
                        // gets the flag if the file exists, or state NONE if not.
                        if (cacheItem.downloaded)
                        {
                            if (!(cacheUsable && radio.cachedFileExists(cacheItem.fileName)))
                            {
                                // mark item as not downloaded
                                radio.cacheService.setItemDownloaded(uri, false);
                                hasChanges = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (cacheUsable && radio.cachedFileExists(cacheItem.fileName))
                            {
                                // mark item as downloaded
                                radio.cacheService.setItemDownloaded(uri, true);
                            }
                            else
                            {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            hasChanges = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A QUEUED entry is passed to enqueueDownload only when downloads are
                        // allowed and the item is downloadable and not a live stream. An entry
                        // still marked PLAYING or STREAMING that is not the service's current item
                        // is reset to STOPPED.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            // start queued download
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                radio.cacheService.enqueueDownload(item.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                  cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!isCurrent || !isCurrentItem))
                        {
                            // only the current item can be playing
                            radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            hasChanges = true;
                        }
                    }

                    // check current file
                    if (isCurrent && isCurrentItem)
                    {
                        // For the item the service is playing from this playlist, the cache state
                        // mirrors the service: playing and streaming gives STREAMING, playing
                        // alone gives PLAYING, paused gives PAUSED. When it is neither playing nor
                        // paused, continue skips the item without flagging a change. This status
                        // write happens even if hasItem was false above.
                        CacheItem.CacheState cacheState;

                        // track state
                        if (radio.audioService.isPlaying())
                        {
                            // playing or streaming?
                            if (radio.audioService.isStreaming())
                                cacheState = CacheItem.CacheState.STREAMING;
                            else
                                cacheState = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                            if (!radio.audioService.isPaused())
                                continue;
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        radio.cacheService.setItemStatus(uri, cacheState);
                        hasChanges = true;
                    }
                }
            }
            else
            {
                // no service object: only sync the cache
                // database with the file system

                // iterate list
                int itemCount = radio.playlist.size();
                // Without a service only the disk check runs: no queued downloads are started and
                // no playing states are reset.
                for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                {
                    // get item
                    AudioItem item = radio.playlist.getItem(itemIndex);
                    if (item == null)
                        continue;

                    // check if cached locally
                    String uri = item.uri;
                    if (radio.cacheService.hasItem(uri))
                    {
                        CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                        // A downloaded entry whose file is still there is skipped; an entry that
                        // is neither flagged downloaded nor in DOWNLOADED state is skipped too.
                        // Only mismatches fall through to hasChanges.
                        if (cacheItem.downloaded)
                        {
                            if (cacheUsable && radio.cachedFileExists(cacheItem.fileName))
                                continue;

                            // mark item as not downloaded
                            radio.cacheService.setItemDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (cacheUsable && radio.cachedFileExists(cacheItem.fileName))
                            {
                                // mark item as downloaded
                                radio.cacheService.setItemDownloaded(uri, true);
                            }
                            else
                            {
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only for cached entries whose flag or state was rewritten in
                        // this iteration.
                        hasChanges = true;
                    }
                }
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread; a cancelled task or a false result leaves the
            // list alone, otherwise all rows are redrawn.
            Boolean hasChanges = (Boolean)result;
            if (!isCancelled() && hasChanges && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Back reference to the activity, assigned by cacheConnection before execute;
         * doInBackground reads its playlist, audioService and cacheService from the worker thread.
         */
        Radio110944 radio;
    }

    /**
     * Reads the R.array.activity_000_classes string array from resources.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and RecyclerView, restores
     * saved dialog and flag state, decides whether to auto-play, and then either builds the
     * playlist from resources or asks the playlist manager for it. Service binding waits until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // save local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // activity title
        setToolbarTitle(R.string.Radio110944_activity_title);

        // inflate view stub
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking an
            // id from the stub.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // save play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Only play, pause and stop get this activity as listener here; onClick dispatches on the
        // view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // save pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // save stop button
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // set up recycler view and layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout manager is kept in a field because loadAdapter scrolls it to the saved row
        // and savePosition reads the first fully visible row from it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // check brand name
        if (appAccentColor == -1)
            appAccentColor = AppUtils.getAccentColor(this);

        // Becomes true when a saved pending item exists, meaning a track info lookup was in
        // progress when the activity was destroyed; this forces the playlist to load with no
        // maximum age below.
        boolean trackInfoPending = false;

        // recover settings
        if (savedInstanceState != null)
        {
            // These values mirror the keys written in onSaveInstanceState; restoring statusText
            // also pushes it into the title view at once.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);

            // progressWhenReady is restored so that onCreateOptionsMenu restarts the refresh
            // animation once the menu item exists.
            progressWhenReady =
                savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION);
            needRefresh =
                savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // save settings
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start (-1 means none), and a launch from a
            // notification or a restore never sets startPlayback, so playback is not restarted in
            // those cases.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // start playing if app has just started, not on restore
        // or from a notification
        startPlayback = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is requested through loadPlaylist and
        // arrives by broadcast, while a plain one is built here at once and the adapter is set up
        // immediately.
        if (!Radio110944_PlaylistManager.isLoading(this))
        {
            // does playlist contain expandable tracks?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio110944_track_types, R.array.Radio110944_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // reload if older than a day, or immediately
                // when restoring a track info dialog
                boolean refresh = !showingTrackInfo && !trackInfoPending;
                // The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms normally, and 0 when a
                // track info dialog or lookup is being restored.
                loadPlaylist((refresh ? 1000L * 60L * 60L * 24L : 0L));
            }
            else
            {
                // create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource arrays for files, titles, descriptions and types are read
                // synchronously, so playlist is non-null before loadAdapter runs in this branch.
                expander.path = "Radio110944/radio_playlist_481928_504518_110944";
                expander = expander.withResources(this,
                           R.array.Radio110944_track_files,
                           R.array.Radio110944_track_titles,
                           R.array.Radio110944_track_descriptions,
                           R.array.Radio110944_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // set up adapter
                loadAdapter();
            }
        }
        else
        {
            // the playlist manager is busy and
            // will notify us with a broadcast intent
            if (savedInstanceState == null)
            {
                // does playlist contain expandable tracks?
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio110944_track_types, R.array.Radio110944_track_files);
                // While the manager is busy, a fresh start recomputes expandability, but a restore
                // keeps playlistExpandable and needRefresh from the saved state; playlist stays
                // null until the manager's broadcast arrives.
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts now; when the menu does
            // not exist yet, startRefreshAnimation sets progressWhenReady instead.
            if (Radio110944_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad unit
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // get display orientation
        WindowManager wndMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display activeDisplay = wndMgr.getDefaultDisplay();
        if (activeDisplay != null)
            rotation = activeDisplay.getRotation();

        // -1 asks applyToolbarColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a concrete color.
        applyToolbarColor(-1);
    }

    /**
     * Managed-dialog factory. The track info view is inflated here and kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // create track view from layout resource
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both OK and cancel clear showingTrackInfo, so the dialog is
                                    // not shown again after a configuration change.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // flag the track is no longer showing
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                }
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog interrupts the running info task, forgets the
                    // pending item and removes the dialog so the next showDialog recreates it. If
                    // infoTask is already null, nothing is cleared and the dialog is not removed.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // cancel task
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                    return dialog;
                }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is about to be shown. For track info it copies the trackInfo
     * strings into the view, and for the progress dialog it starts the lookup task, so the task
     * only begins once that dialog exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // The view is filled only while showingTrackInfo is set; each optional section
                    // (artist, album, year, stream statistics, description) is shown with its
                    // heading and divider line only when its string is non-empty.
                    if (showingTrackInfo && trackInfoView != null)
                    {
                        // update track info
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // A null or empty title is shown as the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                textView.setText(trackInfoTitle);
                            else
                                textView.setText(getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll restore is posted so it runs after the dialog has
                                // laid out its text; trackInfoScrollY comes from
                                // onSaveInstanceState or is reset to 0 by showTrackInfo.
                                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null)
                                {
                                    scroll.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses one of three lookups: live streams use StreamInfoTask, assets use
            // AssetInfoTask with a file descriptor, and all other items use RemoteInfoTask. Each
            // callback is built from this activity and the item, and a null pending item posts
            // NoTrackRunnable instead.
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // start task only when dialog is already visible
                    AudioItem item = pendingItem;
                    if (item != null)
                    {
                        // get track info
                        if (item.type.isLiveStream())
                        {
                            // A URL equal to lastBadHtml is not queried again; showTrackInfo with
                            // StreamInfo.empty() shows only the title and description.
                            if (isDifferentFromLastBad(item.uri))
                            {
                                pendingItem = item;

                                // create shoutcast info task
                                StreamInfoTask.ResultListener callback = new Radio110944$15(this, item);
                                // The task is kept in infoTask so that cancelling the progress
                                // dialog or onDestroy can cancel it; the stream URL is its only
                                // parameter.
                                StreamInfoTask task = new StreamInfoTask(callback);
                                infoTask = task;

                                // execute task
                                task.execute(new String[] { item.uri });
                            }
                            else
                            {
                                // the url failed last time:
                                // show the dialog without stream info
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        }
                        else
                        {
                            pendingItem = item;

                            // Non-stream lookups share a TrackInfoCallback built from this
                            // activity and the item.
                            TrackInfoCallback callback = new Radio110944$16(this, item);
                            // Asset items are opened through the AssetManager, with the playlist
                            // folder prepended to the item uri.
                            if (item.isAsset())
                            {
                                AssetInfoTask task = new AssetInfoTask(callback);
                                infoTask = task;

                                // execute task
                                try
                                {
                                    // get file descriptor in assets dir
                                    String file = item.uri;

                                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3";
                                    // a null or empty folder uses the uri as given.
                                    String assetFolderName = playlist != null ? playlist.folder : null;
                                    if (assetFolderName != null && !"".equals(assetFolderName))
                                        file = assetFolderName + "/" + file;
                                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);

                                    // execute task
                                    task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                                }
                                catch (IOException e)
                                {
                                    // If openFd fails, the task is never executed; state is
                                    // cleared and an error callback is posted through the handler
                                    // instead of running inside onPrepareDialog.
                                    e.printStackTrace();

                                    // call back with asset error
                                    infoTask = null;
                                    // pendingItem is cleared before the error runnable runs.
                                    pendingItem = null;

                                    if (handler != null)
                                        handler.post(new Radio110944$17(this, item));
                                }
                            }
                            else
                            {
                                // create remote info task
                                RemoteInfoTask task = new RemoteInfoTask(callback);
                                // Any non-stream, non-asset item is looked up remotely by its uri.
                                infoTask = task;

                                // execute task
                                task.execute(new String[] { item.uri });
                            }
                        }
                    }
                    else if (handler != null)
                    {
                        // call back with no track error
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels an info task with interrupt and drops the pending item and service reference;
     * unbinding from the services and unregistering receivers already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // release info gatherer if running
        if (infoTask != null)
        {
            TrackInfoTask task = infoTask;
            task.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // release service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareVisible is initialised true and not changed here, so the share item is pinned to
        // the action bar with its icon; otherwise it is removed.
        if (shareVisible)
        {
            // set share button features
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // remove refresh item if needed
        if (needRefresh)
        {
            // get reference in case
            // item was not ready yet
            refreshItem = menu.findItem(R.id.refresh);
            // Example: an expansion started before the menu existed left progressWhenReady true;
            // now refreshItem is found, startRefreshAnimation expands it and, since refreshItem is
            // non-null, resets progressWhenReady to false.
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set consumed return true; all others, including the shuffle entries, also go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            // The list position is saved before the expansion so that loadAdapter can scroll back
            // to the same row when the expanded playlist arrives.
            case R.id.refresh:
                // save index position
                savePosition();

                // reload manager
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // This entry shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The shuffle entries change and store the mode without a toast, since null is passed
            // as message.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // get message
                String message = "";

                // do we have an existing service object?
                if (audioService != null && audioService.isActive())
                {
                    // get title and uri of current track
                    String title = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string; a current item with a link appends its uri after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();

                    // append uri
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // we don't have a service instance: use playlist
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no usable title from the service or the playlist, the text falls back to
                // listening_to filled with the app name.
                if (message.length() == 0)
                {
                    // could not get title: build generic text
                    String brandName = AppUtils.getAppName(this, appAccentColor);
                    message = getString(R.string.listening_to, brandName);
                }

                // create send intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.stop:
                // stop playback
                if (audioService != null)
                {
                    // Stop goes to the service as a startService intent with the service's own
                    // stop action and class.
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }

        if (consumed)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * configChanging is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // remember that the configuration is changing
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the pending item is stored only when non-null, so
     * its absence after a restore means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, item);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // save flag
        outState.putBoolean(KEY_START_PROGRESS_ACTION, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // remember title
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds to the audio service unless already bound or binding, binds the
     * cache service, and registers each receiver once. refreshPlaybackUi does nothing until
     * audioService is set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if not bound yet
        if (!serviceBound && !serviceBinding)
        {
            // bind to service
            serviceBinding = true;

            // create intent and bind
            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // The bind intent carries the START action and player type 3; serviceBinding blocks a
            // second bind until onStop resets it.
            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true in cacheConnection.onServiceConnected, which also starts a
        // new CacheSyncTask.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // instance audio receiver
        if (audioReceiver == null)
        {
            // The filter lists exactly the actions AudioServiceReceiver tests; CATEGORY_DEFAULT is
            // added to each filter.
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.texasusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // instance ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.texasusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // instance playlist receiver
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.texasusa.Radio110944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // update playback controls
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The list position is saved on every pause so loadAdapter can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * After a restart an expandable playlist is refreshed according to the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED triggers a load with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refreshAds();

            // expand or load playlist depending on its status
            PlaylistStatus status = Radio110944_PlaylistManager.readStatus(this);
            // Ads are refreshed only on this expandable path.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist, stops the sync task, unbinds both services,
     * unregisters the receivers, drops cached views and halts the blink, progress and refresh
     * animations.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save expandable playlist
        if (playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding.
            if (!Radio110944_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // stop running cache sync task
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the worker; its onPostExecute will not redraw because it
            // checks isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // serviceBinding is cleared together with serviceBound so the next onStart binds
            // again; audioService itself is kept until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // delist audio receiver
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // delist ringtone receiver
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // delist playlist receiver
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // mark views obsolete
        titleView = null;
        // titleView and seekBar are set to null so they are looked up again after the activity
        // restarts.
        seekBar = null;

        // The time view is made visible and the pending progressUpdater is removed from its queue,
        // so no one-second ticks run while stopped.
        if (titleBlinker != null && timeView != null)
        {
            titleBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        // cancel refresh
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; otherwise the controls
     * take the toolbar color. The text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // override txt color
        applyToolbarColor(txtColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen: if the grant was given and a request is
        // pending, it continues through onTrackClickedAction, which then checks storage
        // permission; a denial clears the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    onTrackClickedAction(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                // user denied
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type passed by onTrackClickedAction. Example: code 2 with a
     * granted result calls setAsSound with TYPE_NOTIFICATION. The pending track index is read
     * before both pending fields are reset, and they are reset for every request code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // set playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // get intent for playing the current track
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // startIndex is the playlist's current index, which can be -1 when nothing is
                    // selected; the value is sent unchanged.
                    int startIndex = 0;
                    if (playlist != null)
                        startIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);

                    // play item
                    startService(intent);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // If the service is playing this playlist, previous and next are sent to it;
                // otherwise only the local playlist cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getDefaultPlaylistMode();
                // Shuffle toggles SEQUENTIAL to SHUFFLE and any other mode to SEQUENTIAL, with a
                // toast for each.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // toggle repeat mode
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the mode
                // and showing a toast each time.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * onCreateItemContextMenu uses the track position as item id and the action code as group id,
     * so the group selects the action and the id selects the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // handle menu selection
        switch (item.getGroupId())
        {
            // Groups 1 to 3 set ringtone, notification or alarm sounds. When system settings are
            // not writable, the request is parked and resumed from onActivityResult.
            case 1:
                // set ringtone
                if (ringtoneEnabled)
                {
                    // check if system settings are writable
                    if (canWriteSettings())
                    {
                        onTrackClickedAction(RINGTONE_TYPE_RINGTONE, trackIndex);
                    }
                    else
                    {
                        // ask for permission to write system settings
                        // user will get back to our onActivityResult
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                // set notification sound
                if (notificationEnabled)
                {
                    // check if system settings are writable
                    if (canWriteSettings())
                    {
                        onTrackClickedAction(RINGTONE_TYPE_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        // ask for permission to write system settings
                        // user will get back to our onActivityResult
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                // set alarm sound
                if (alarmEnabled)
                {
                    // check if system settings are writable
                    if (canWriteSettings())
                    {
                        onTrackClickedAction(RINGTONE_TYPE_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        // ask for permission to write system settings
                        // user will get back to our onActivityResult
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM_SOUND, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares the selected track's text; a missing item or playlist shows a toast and the
            // case breaks.
            case 4:
                // start sending
                if (shareEnabled)
                {
                    // use selected item
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // use selected item to build string
                            String msgString = buildNowPlayingText(selectedItem);

                            // if we couldn't get any text, default
                            if (msgString.length() == 0)
                                msgString = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));

                            // create send intent
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msgString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // share this selection
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download without playing goes through the bound cache service when there is one, or
            // as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // download
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.enqueueDownload(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Download and play builds a PLAY intent for AudioService with track index, player
            // type, playlist id, manager prefix and title, and hands it to the download wrapped in
            // a PendingIntent.
            case 11:
                // download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // get unique id for our pending intent
                            int autoplayRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedItem.title;

                            // create play intent
                            Intent intent = new Intent("com.fenvanix.texasusa.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_MANAGER_PREFIX", Radio110944_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.fenvanix.texasusa.extra.TITLE", trackTitle);

                            // pending intent that reloads the playlist in the service
                            Intent loadIntent = Radio110944_PlaylistManager.createLoadIntent(this, "Radio110944_playlist.json");
                            // A second PendingIntent, built from the manager's load intent for the
                            // same JSON file, is put in the play intent under its own request
                            // code.
                            intent.putExtra("com.fenvanix.texasusa.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // wrap play intent in pending intent
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
                            // The play PendingIntent uses the request code taken first from
                            // RequestCodes.next(), which differs from the load intent's code, so
                            // the two PendingIntents stay separate.
                            if (autoplayIntent != null)
                            {
                                // The bound cache service takes the autoplay intent directly;
                                // otherwise the same request goes as a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (cacheService != null)
                                {
                                    cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // download item and play
                                    Intent autoPlayIntent = new Intent("com.fenvanix.texasusa.AudioCache.action.DOWNLOAD",
                                                                       null,
                                                                       this.getApplicationContext(),
                                                                       AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                                    autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.fenvanix.texasusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(autoPlayIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one the case breaks.
            case 13:
                // cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Showing track info only records the item and shows the progress dialog;
            // onPrepareDialog starts the lookup.
            case 6:
                // show track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();

                        // update dialog
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both groups play the track and return true.
            case 14:
            case 15:
                // play
                playTrack(trackIndex);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; auto-play is switched off first.
            case 16:
                // pause
                if (audioService != null && playlist != null &&
                   (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null &&
                   (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Clearing a checkpoint resets the service's position when the row is the current
            // track, and sets the cache progress for the track's uri to 0 when the cache service
            // is bound.
            case 18:
                // clear checkpoint
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;
                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        updateList = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }

                    // update adapter
                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deleting a cached file goes through the bound cache service or a DELETE intent.
            case 19:
                // delete audio file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.texasusa.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.texasusa.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break without returning end up here, so the event is still reported as
        // handled; only the default case and an item id of -1 reach the base class.
        return true;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // do we have a valid index?
        if (position < 0)
            return;

        playTrack(position);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group numbers chosen here are the codes onContextItemSelected switches on, and every entry
     * uses the row position as item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio; notification and alarm entries
            // depend only on their flags.
            if (ringtoneEnabled && hasCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Download, download-and-play, cancel and delete entries appear only for downloadable
            // items that are not live streams.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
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
        return getString(R.string.Radio110944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the static parentPolicy helper with "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Posted through the handler when a track info lookup has no item or an asset cannot be
     * opened. It removes the progress dialog, releases the task and item, and shows a plain alert.
     * It keeps a reference to the activity and acts only if that activity is a Radio110944.
     */
    static protected class NoTrackRunnable implements Runnable
    {
        NoTrackRunnable(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            Activity activity = this.activity;
            if (activity instanceof Radio110944)
            {
                Radio110944 instance = (Radio110944)activity;
                if (instance != null)
                {
                    // remove getting info dialog
                    instance.removeDialog(Radio110944.DIALOG_GETTING_TRACK_INFO);

                    // update status of pending item
                    AudioItem item = instance.pendingItem;
                    if (item != null)
                    {
                        // A live stream URL is stored in lastBadHtml so the next request for the
                        // same URL skips the network lookup in onPrepareDialog.
                        if (item.type.isLiveStream())
                        {
                            if (instance.isDifferentFromLastBad(item.uri))
                                instance.lastBadHtml = item.uri;
                        }

                        // release pending track item
                        instance.infoTask = null;
                        instance.pendingItem = null;
                    }

                    // alert user about error condition
                    String baseMessage = instance.getString(R.string.track_info_no_track_message);
                    new AlertDialog.Builder(instance)
                        .setTitle(R.string.track_info_dialog_title)
                        .setMessage(baseMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                        .create()
                        .show();
                }
            }
        }

        private Activity activity;
    }

    /**
     * Called from the info task callbacks. The task and item are released at once, and the dialog
     * work is posted to the handler so it runs on the thread the handler was created on.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // clean up
        infoTask = null;
        pendingItem = null;

        // update dialog
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // remove getting info dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // track info properties
                        String shoutcast;
                        // A null info or the StreamInfo.empty() instance (compared by reference)
                        // gives a title-only dialog with no stream statistics.
                        if (info != null && info != StreamInfo.empty())
                        {
                            // get line separator
                            String crlf = System.getProperty("line.separator");

                            // store title
                            if (info.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                            else
                                trackInfoTitle = item.title;

                            // store stream statistics
                            StringBuilder description = new StringBuilder();
                            // A status of 0 shows offline and any other value shows online,
                            // followed by the listener counts and bitrate, one per line.
                            String status = getString((info.status != 0) ? R.string.metadata_status_online :
                                                                           R.string.metadata_status_offline);
                            description.append(status).append(crlf);
                            description.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crlf);
                            description.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crlf);
                            description.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crlf);
                            description.append(getString(R.string.metadata_bitrate, info.bitrate));
                            shoutcast = description.toString();
                        }
                        else
                        {
                            // store only title
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        // Artist, album and year are cleared because stream lookups do not provide
                        // them, and the description comes from the playlist item.
                        trackInfoShoutcast = shoutcast;

                        // reset album, artist etc. properties
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // reset track info scrollview position
                        trackInfoScrollY = 0;

                        // flag the track is showing
                        showingTrackInfo = true;
                        // showingTrackInfo is set before showDialog because onPrepareDialog fills
                        // the view only while it is true.
                        showDialog(DIALOG_TRACK_INFO);

                        isDifferentFromLastBad(item.uri);
                    }
                });
        }
    }

    // hand the loaded playlist to the service,
    // keeping the service's current track
    void adoptLoadedPlaylist(Playlist playlist)
    {
        // If the service has no playlist yet, only setPlaylist below runs. If it has the same
        // object, only its playback state is copied. A different object with a non-matching id
        // returns early without handing anything over.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // has service playlist changed?
                if (servicePlaylist != playlist)
                {
                    // only adopt a playlist with the same id
                    if (!servicePlaylist.matches(playlist))
                        return;

                    // copy current track from service playlist
                    int lastServiceAssociatedIndex = servicePlaylist.getCurrentIndex();
                    int lastAssociatedIndex = -1;
                    // Example: the service's playlist is at index 3 and its item there is the
                    // service's current item, so index 3 is applied to the loaded playlist if
                    // valid there.
                    if (lastServiceAssociatedIndex != -1)
                    {
                        AudioItem lastServiceAssociatedItem = servicePlaylist.getItem(lastServiceAssociatedIndex);
                        if (AudioItem.areSame(lastServiceAssociatedItem, audioService.getCurrentItem()))
                            lastAssociatedIndex = lastServiceAssociatedIndex;
                    }
                    // Otherwise the loaded playlist is searched for the service's current item,
                    // first as an item and then by its uri; -1 leaves the loaded playlist's index
                    // unchanged.
                    if (lastAssociatedIndex == -1)
                    {
                        // look up the service's current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            lastAssociatedIndex = playlist.indexOf(currentTrack);
                            if (lastAssociatedIndex == -1)
                                lastAssociatedIndex = playlist.indexOf(currentTrack.uri);
                        }
                    }

                    // do we have an associated track index?
                    if (playlist.isValidIndex(lastAssociatedIndex))
                        playlist.setCurrentIndex(lastAssociatedIndex);
                }

                // save playback state
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached for a matching or identical playlist, and when the service had none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sends LOAD for Radio110944_playlist.json with the given maximum age; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR on PlaylistManagerReceiver.
     */
    void loadPlaylist(long timeout)
    {
        // create intent for Radio110944_PlaylistManager
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110944.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio110944_PlaylistManager.class);

        // set playlist to load
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110944_playlist.json");

        // set reload interval
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        // load playlist
        startService(intent);
    }

    // save current playlist instance
    void savePlaylist()
    {
        // create intent for Radio110944_PlaylistManager
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110944.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio110944_PlaylistManager.class);

        // set file to save to
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110944_playlist.json");

        // pass current instance
        Radio110944_PlaylistManager.setLoadedPlaylist(playlist);

        // save playlist
        startService(intent);
    }

    // refresh playlist
    void expandPlaylist()
    {
        // create intent for Radio110944_PlaylistManager
        Intent intent = new Intent("com.fenvanix.texasusa.Radio110944.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Radio110944_PlaylistManager.class);

        // create new playlist object
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The manager receives an empty playlist built with path, load mode and modes but no
        // resources, through the static slot; the resource array ids travel in the intent so the
        // manager can fill it. This static slot must be set before startService.
        expander.path = "Radio110944/radio_playlist_481928_504518_110944";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio110944_PlaylistManager.setLoadedPlaylist(expander.build());

        // set options
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio110944_track_files);
        // SAVE_AFTER_EXPANDING is true, which is why the EXPANDED branch of the receiver does not
        // save again.
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio110944_track_titles);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio110944_track_descriptions);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio110944_track_types);
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.FILENAME", "Radio110944_playlist.json");
        intent.putExtra("com.fenvanix.texasusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start playlist creation task
        startService(intent);

        // play refresh animation
        startRefreshAnimation();
    }

    // set up adapter and connect
    // it to the list view
    void loadAdapter()
    {
        // Without a RecyclerView there is nothing to bind and no auto-play decision is made.
        if (recyclerView == null)
            return;

        // set adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter; later calls only swap in the new playlist so the
            // existing adapter and its scroll state are reused.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio110944));
        }
        else
        {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }

        // restore list position
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex comes from savePosition; it defaults to 0 when nothing has been saved.
            int lastIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        // start playback if requested
        if (playlist != null && audioService != null)
        {
            // A requested track takes priority over startPlayback. It plays only if the service is
            // stopped, or paused on another playlist, and is consumed either way. Example: a fresh
            // launch with AutoPlayTrack 2 and a stopped service calls playTrack(2) and sets
            // autoPlayTrack to -1.
            if (autoPlayTrack >= 0)
            {
                // check if service is running this playlist
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without startPlayback the method returns before clearing it, which changes
                // nothing because it is already false.
                if (!startPlayback)
                    return;

                // check if service is running this playlist
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            // Both autoPlayTrack and startPlayback are consumed only once a playlist and a service
            // exist; if this method runs first, onServiceConnected later finds nothing to start.
            startPlayback = false;
        }
    }

    // play specified track
    void playTrack(int trackIndex)
    {
        // select track
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get new track item
        AudioItem trackItem = null;
        // The item is read through the adapter, so recyclerView must be set; without a service
        // only the selection changes.
        PlaylistAdapter innerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (innerAdapter != null)
            trackItem = (AudioItem)innerAdapter.getItem(trackIndex);

        if (trackItem != null && audioService != null)
        {
            // set playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // get intent for playing the track
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            // This play intent carries only the track index; the player type is set on the service
            // object above.
            intent.putExtra("com.fenvanix.texasusa.extra.TRACK_INDEX", trackIndex);

            // play item
            startService(intent);

            // the title view is looked up again on next use
            titleView = null;

            // If the service is not bound yet, the play intent doubles as the bind intent and the
            // UI refresh is left to onServiceConnected.
            if (!serviceBound)
            {
                // bind to service
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Private preferences file where the shuffle and repeat setters store their modes.
     */
    SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fenvanix.texasusa.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * mode is initialised to SEQUENTIAL, and that value is what callers receive.
     */
    Playlist.ShuffleMode getDefaultPlaylistMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // set shuffle mode and remember it
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes to both the activity's and the service's playlist objects. It is then
        // stored under PLAYLIST_MODE in the getAudioPreferences file, and commit() writes
        // synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;

        // After onServiceConnected adopts the service's playlist, the two references can be the
        // same object, so the mode may be written twice to one playlist.
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The enum name (SEQUENTIAL or SHUFFLE) is stored, and commit() writes it before
                // returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // set repeat mode and remember it
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The repeat mode goes through the service's setter and directly into the activity's
        // playlist field.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The enum name OFF, ONE_TRACK or ALL_TRACKS is stored synchronously under
                // REPEAT_MODE.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // save current list position
    void savePosition()
    {
        // Saves the first fully visible row under listIndex, plus the playlist's playback state
        // name and current index, in this activity's own preferences.
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is stored.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist matches this one as
     * Playlist.matches defines it.
     */
    boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; older versions report true.
     */
    boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    // show a message with ok and cancel buttons
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel, telling them apart by the which argument;
        // dismissing the dialog by back or outside touch calls the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50; the answer arrives in onActivityResult. Cancel or dismissal
     * clears the pending request.
     */
    void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        // ask for permission to write system settings
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                // ask for permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
                                // whose grant is shown.
                                intent.setData(Uri.parse("package:com.fenvanix.texasusa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;
                        default:
                            // user cancelled action
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // user cancelled action
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // see if user has a cellular phone
    boolean hasCellularPhone()
    {
        // A missing TelephonyManager counts as having a phone; otherwise only PHONE_TYPE_NONE
        // means there is no phone radio.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // start refresh button animation
    void startRefreshAnimation()
    {
        // animate refresh button
        if (refreshItem != null)
        {
            // Expanding the refresh action view shows its busy state; when the item does not exist
            // yet, progressWhenReady asks onCreateOptionsMenu to start it later.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // flag refresh button for
        // starting when it becomes
        // available
        progressWhenReady = (refreshItem == null);
    }

    // stop refresh button animation
    void stopRefreshAnimation()
    {
        // remove refresh button animation
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Clearing progressWhenReady stops a later onCreateOptionsMenu from restarting the
        // animation.
        progressWhenReady = false;
    }

    // refresh playback controls
    private void refreshPlaybackUi()
    {
        // Does nothing unless the service is bound and playing this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            // The title is set only when titleView is null, which happens after onStop or
            // playTrack; otherwise the receiver keeps it current.
            if (audioService.isActive())
            {
                // set title
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                // set time text
                int seekPos = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                if (seekPos != -1)
                    setTimeText(TimeFormatter.format(seekPos));
                else
                    setTimeText("0:00");

                // set update progress
                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing pending callbacks first prevents a second one-second chain from
                    // starting when the UI is refreshed repeatedly.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            // update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Example: true while the service plays this playlist hides play and shows pause; false, or
     * another playlist playing, shows play and hides pause.
     */
    void updatePlayPauseButtons(boolean serviceActive)
    {
        // show/hide play and pause button
        boolean playVisible = ((serviceActive) && (isPlayingThisPlaylist()));

        // play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the text color, either given or derived from the toolbar theme, then an accent color,
     * and tints the play, pause and stop icons and the title and time texts with the text color.
     */
    void applyToolbarColor(int txtColor)
    {
        // get text color
        if (txtColor == -1)
        {
            // take text color from toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // If no toolbar theme resolves, textColor keeps its previous value, initially
            // 0xDFFFFFFF.
            if (theme != 0)
            {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveColor(this, theme));
            }
        }
        else
        {
            textColor = txtColor;
        }

        // save accent color
        accentColor = textColor;

        // accentColor starts equal to textColor and is replaced by the theme's secondary color
        // whenever a toolbar theme resolves.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // get accent color
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveColor(this, theme), textColor);
        }

        // update button color
        ImageView imageView;
        // The buttons are looked up again here rather than taken from the fields, so this also
        // works before onCreate has saved them.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // update media control text color
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    // set status text
    void setTitleText(String text)
    {
        // save text for state saving
        statusText = text;

        // get title view
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        // statusText is stored even when no title view exists, so it is still saved in
        // onSaveInstanceState and compared by the receivers.
        if (titleView != null)
            titleView.setText(text);
    }

    // set time text
    void setTimeText(String text)
    {
        // get time view
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);

        // Unlike titleView, timeView is not reset in onStop, so it is looked up only the first
        // time.
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Records the request, then requires the storage permission: if missing, the system request
     * uses the ringtone type as request code, optionally after a rationale dialog, and the flow
     * continues in onRequestPermissionsResult. With the permission already granted, setAsSound
     * runs at once.
     */
    private void onTrackClickedAction(int ringtoneType, int trackIndex)
    {
        // set pending type and index
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // do we have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // check if we should show request rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain to the user why we need the file storage,
                // then re-request
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // pendingRingtoneType is still the ringtone type stored above, so
                                // it serves as the request code that onRequestPermissionsResult
                                // maps back.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // show OS permission request dialog
                                    ActivityCompat.requestPermissions(Radio110944.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                default:
                                    // user cancelled action
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // user cancelled action
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // no explanation required: request permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // permission already available: start task
            switch (ringtoneType)
            {
                // Maps this class's codes 1, 2 and 3 to RingtoneManager's ringtone, notification
                // and alarm types.
                case RINGTONE_TYPE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // reset pending operation
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks mounted external storage, the playlist, a valid index and a non-live item; a ringtone
     * also needs a phone radio. It then starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, final int ringtoneType)
    {
            // check external storage
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                if (playlist != null)
                {
                    AudioItem audioItem = null;
                    if (playlist.isValidIndex(trackIndex))
                        audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Live streams cannot become sounds, and the toast names the requested
                        // sound type.
                        if (!audioItem.type.isLiveStream())
                        {
                            // ringtones need a phone
                            if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                            {
                                // set the sound in the background
                                Intent intent = new Intent(Radio110944.this, SetRingtoneService.class);
                                // The outcome is reported back through the RINGTONE_SET or ERROR
                                // broadcasts that SetRingtoneReceiver listens for.
                                intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.fenvanix.texasusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                                startService(intent);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio110944.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Radio110944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have names, and any other type
     * throws IllegalArgumentException; setAsSound receives one of those three from both of its
     * callers.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int typeRes = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeRes);
    }

    // analytics event name
    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The title comes first, then any of artist, album and year in parentheses, comma separated,
     * then the uri for shareable items. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". Without a title only the uri is used. The result always goes
     * through R.string.listening_to, even when the message is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String message = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // add title
                message += title;

                // add to message other available metadata fields
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The third optional field is the item's year.
                String fileFormat = audioItem.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean fileFormatPresent = (fileFormat != null && fileFormat.length() > 0);
                if (artistPresent || albumPresent || fileFormatPresent)
                {
                    // open (
                    message += " (";

                    if (artistPresent)
                    {
                        message += artist;
                        if (albumPresent)
                        {
                            message += ", ";
                            message += album;
                        }
                        if (fileFormatPresent)
                        {
                            message += ", ";
                            message += fileFormat;
                        }
                    }
                    else if (albumPresent)
                    {
                        message += album;
                        if (fileFormatPresent)
                        {
                            message += ", ";
                            message += fileFormat;
                        }
                    }
                    else if (fileFormatPresent)
                        message += fileFormat;
                    message += ")";
                }

                // append uri for shareable items
                if (audioItem.hasLink())
                {
                    // The uri follows after a space, as long as the message is not empty.
                    if (message.length() > 0)
                        message += " ";

                    message += audioItem.uri;
                }
            }
            else
            {
                // no title: use uri
                String uri = audioItem.uri;
                // Without a title a non-empty uri becomes the whole message; with neither, the
                // message stays empty.
                if (uri != null && uri.length() > 0)
                    message = audioItem.uri;
            }
        }

        // return result
        return getString(R.string.listening_to, message);
    }

    // show toast
    void showToast(String text)
    {
        // check string
        if (text != null && text.length() > 0)
        {
            // check toast
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            // show text
            if (toast != null)
            {
                // A single Toast is reused, so a new message replaces the text of one still on
                // screen instead of queuing another.
                toast.setText(text);
                toast.show();
            }
        }
    }

    // true when the url differs from the last one that failed
    boolean isDifferentFromLastBad(String url)
    {
        // A null url counts as not different; a non-null url differs when lastBadHtml is null or
        // holds another string.
        String lastUrl = lastBadHtml;
        if (url != null && !url.equals(lastUrl))
            return true;
        return false;
    }

    // check that a cached file is still on disk
    boolean cachedFileExists(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service builds for it; CacheSyncTask calls this on its worker thread.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a value breaks restoring
     * state saved under the old key.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean showControls = true;
    private static AndromoActivity.NavigationHelper parentPolicy = new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu when refresh is kept, and null when the menu lacks it or has not
     * been created yet.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh animation is wanted but the menu item does not exist yet; saved across
     * restarts.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists; keeps the refresh item in the options menu.
     */
    private boolean needRefresh;

    /**
     * Null until built in onCreate or delivered by the playlist manager; it may be replaced by the
     * service's own playlist object in onServiceConnected.
     */
    private Playlist playlist;
    private CacheServiceHolder playlistLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ids for the managed dialogs created in onCreateDialog and prepared in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True while the track info dialog is shown; saved so the dialog is shown again after a
     * restore.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * The running info task, if any, and the item it is for; both are cleared together when the
     * lookup finishes, fails or is cancelled.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog, filled by showTrackInfo and kept across restarts through
     * the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last stream whose lookup failed; it is volatile so a read from another thread
     * sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Codes 1 to 3 double as permission request codes and pending ringtone types.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen; onActivityResult compares against it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no ringtone request is waiting for a permission answer.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 until onCreate fetches the accent color; used when building the app name for share texts.
     */
    int appAccentColor = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * covers the wait after bindService so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index requested by the launching intent, or -1; consumed by loadAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only on a fresh start that did not come from a notification; tells the first place with
     * both playlist and service to start track 0.
     */
    private boolean startPlayback;

    private boolean cacheBound;
    /**
     * These start false and no method here assigns them, so the ringtone, notification and alarm
     * menu entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean playlistExpandable;

    /**
     * Sharing stays enabled, both as a context menu entry and as an options menu item.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean configChanging;

    // toast
    private Toast toast = null;
    // for toolbar usage
    private int toolbarColor;
    /**
     * Defaults in ARGB form, used until applyToolbarColor resolves theme colors.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Created with the activity on the main thread; info task callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Last text sent to the title view, saved and restored across recreation.
     */
    private String statusText;

    /**
     * Views looked up lazily; titleView and seekBar are set to null in onStop and in playTrack so
     * they are found again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    /**
     * Visibility phase used by the blinker; flipped after each run.
     */
    private boolean titleVisible = false;

    // blinks the time view while paused
    private BlinkTimer titleBlinker =
        new BlinkTimer(new Runnable()
            {
                // Each run shows or hides the time view according to titleVisible, then flips it,
                // giving the blink while paused.
                @Override
                public void run()
                {
                    if (timeView != null)
                    {
                        timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Bridges the service binding to the UI and playlist: it stores the service, refreshes
     * controls, adopts or hands over the playlist, and resolves any pending auto-play.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The service instance is taken from the ServiceBinder's serviceRef.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                // show time if connected
                refreshPlaybackUi();

                // blink time while paused
                if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    if (titleBlinker != null)
                        titleBlinker.start();

                // set playlist if we were stopped
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that matches replaces the activity's playlist
                    // object, so both sides share one instance; a non-empty one that does not
                    // match is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // resume from the service playlist if it is this one
                        if (playlist.matches(servicePlaylist))
                        {
                            // The adapter is pointed at the service's playlist so rows show the
                            // service's current track.
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // service has no tracks: hand it the current playlist
                        audioService.setPlaylist(playlist);
                        // An empty or missing service playlist receives the activity's playlist
                        // without starting playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // check if we had an auto-play item
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0)
                    {
                        // play track selected
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayback = false;
                        return;
                    }
                    // Whichever of this method and loadAdapter first has both a playlist and a
                    // service consumes autoPlayTrack and startPlayback, with the same check of the
                    // service's state.
                    if (startPlayback)
                    {
                        if (canAutoPlay)
                            playTrack(0);
                        startPlayback = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On each connection the cache files are selected and a new CacheSyncTask starts; onStop
     * cancels it and unbinds.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The service instance is taken from the ServiceBinder's serviceRef, and
                // cacheBound is set so onStart does not bind again.
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;

                // select cache files
                cacheService.selectCache("audio_cache.dat");
                // The two cache file names are set in this order before the sync task queries
                // hasItem and getCacheItem.
                cacheService.loadCache("Radio110944_cache.dat");
                // The task's radio field is set before execute because doInBackground reads the
                // activity's fields through it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.radio = Radio110944.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                playlistLoader = null;
            }
        };

    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar's queue when one
     * exists and on the time view's otherwise; when playback stops, the chain ends.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    // With a seek bar, both its progress and the time text follow the service
                    // position; -1 shows 0:00.
                    if (seekBar != null)
                    {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1)
                        {
                            seekBar.setProgress(seekPos);
                            setTimeText(TimeFormatter.format(seekPos));
                        }
                        else
                        {
                            // no position: reset both progress bar and text
                            seekBar.setProgress(seekPos);
                            setTimeText("0:00");
                        }

                        // do we have to update the seek bar again?
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    else
                    {
                        // no seekbar: show seek position only
                        int seekPos = audioService.getPosition();
                        // Without a seek bar only the time text is updated, with -1 shown as 0:00.
                        if (seekPos != -1)
                            setTimeText(TimeFormatter.format(seekPos));
                        else
                            setTimeText("0:00");

                        // do we have to update the time view again?
                        if (audioService.isPlaying())
                            timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
}
